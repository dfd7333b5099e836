package ru.syrarix.android

/**
 * Returns local digits when input is always intended as a Russian mobile number.
 */
fun russianPhoneDigits(input: String): String? {
    // A leading plus means country code 7 must follow; dropping it leaves at most ten local
    // digits.
    val trimmed = input.trim()
    val international = trimmed.startsWith('+')
    val body = if (international) trimmed.drop(1) else trimmed
    // Spaces, brackets, dashes and dots are allowed as separators.
    if (body.any { it !in '0'..'9' && !it.isWhitespace() && it !in "()-." }) return null
    val digits = body.filter { it in '0'..'9' }
    return when {
        international -> digits.takeIf { it.startsWith('7') && it.length <= 11 }?.drop(1)
        digits.length == 11 && (digits.startsWith('7') || digits.startsWith('8')) -> digits.drop(1)
        digits.length <= 10 -> digits
        else -> null
    }
}
