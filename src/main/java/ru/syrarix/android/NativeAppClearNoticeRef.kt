package ru.syrarix.android

/**
 * Function reference to [NativeModel.clearNotice] on the given model.
 */
internal class NativeAppClearNoticeRef(private val model: NativeModel) : () -> Unit {
    /**
     * Can be passed wherever a no-argument callback is expected.
     */
    override fun invoke() {
        model.clearNotice()
    }
}
