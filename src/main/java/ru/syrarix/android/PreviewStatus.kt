/*
 * Three states, Loading, Ready and Failed, usable only within this file.
 */
package ru.syrarix.android

private enum class PreviewStatus {
    Loading,
    Ready,
    Failed,
}
