package ru.syrarix.android

/** День недели, полное и короткое имена */
enum class Weekday(val fullName: String, val shortName: String) {
    Monday("Понедельник", "Пн"),
    Tuesday("Вторник", "Вт"),
    Wednesday("Среда", "Ср"),
    Thursday("Четверг", "Чт"),
    Friday("Пятница", "Пт"),
    Saturday("Суббота", "Сб"),
    Sunday("Воскресенье", "Вс");

    companion object {
        /** Найти день по полному или короткому имени */
        fun named(value: String): Weekday? = entries.firstOrNull {
            // Input is trimmed and case is ignored, so " пн " gives Monday; unmatched input,
            // including blank, returns null.
            it.fullName.equals(value.trim(), ignoreCase = true) ||
                it.shortName.equals(value.trim(), ignoreCase = true)
        }
    }
}
