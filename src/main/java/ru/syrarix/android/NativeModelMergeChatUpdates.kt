package ru.syrarix.android

internal fun NativeModel.mergeChatUpdates(removed: Set<Long>) {
    // Evicts cached media per removed message id. An empty set does nothing.
    removed.forEach { AppMediaCache.invalidateMessage(getApplication(), it) }
}
