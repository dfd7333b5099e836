/*
 * States a draft save moves through, from ready to saved or failed.
 */
package ru.syrarix.android

enum class DraftSaveStatus { Ready, Saving, Saved, Failed }
