/*
 * Six account steps, declared in order from Email through Code, Password, RecoverPassword and
 * Restore to Profile.
 */
package ru.syrarix.android

enum class AccountStep { Email, Code, Password, RecoverPassword, Restore, Profile }
