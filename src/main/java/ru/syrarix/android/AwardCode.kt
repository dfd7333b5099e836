/*
 * Returns the code of the given award, typed as Any.
 */
package ru.syrarix.android

private object AwardCode : (Award) -> Any {
    override fun invoke(award: Award): Any = award.code
}
