/*
 * Two account modes, Login and Register. SelectModeAction passes one to the model.
 */
package ru.syrarix.android

enum class AccountMode { Login, Register }
