/*
 * Actions on notifications, each carrying its wire key.
 */
package ru.syrarix.android

enum class NotificationAction(val key: String) {
    Read("read"), ReadAll("read_all"), Archive("archive"), Restore("restore"), Delete("delete")
}
