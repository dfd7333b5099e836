/*
 * A composable object that hosts the sticker shop inside a dialog. It matches the system bars to
 * the sheet and moves focus to search once when search is shown and a focus request is pending. It
 * also turns off dimming and status-bar contrast on the hosting dialog window, then fills a
 * background-colored surface with StickerShopScreen. Of its constructor values, invoke reads only
 * searchVisible, focusSearch, colors, model and onClose.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxSize

/**
 * Composable wrapper around the sticker shop screen; it keeps no state of its own apart from the
 * remembered focus requester.
 */
private class StickerShopScreen3(
    private val searchVisible: Boolean,
    private val colors: androidx.compose.material3.ColorScheme,
    private val focusSearch: androidx.compose.runtime.MutableState<Boolean>,
    private val pack: ru.syrarix.android.StickerShopPack,
    private val close: () -> Unit,
    private val catalog: ru.syrarix.android.StickerShopCatalog,
    private val searching: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val catalogScroll: androidx.compose.foundation.lazy.LazyListState,
    private val ownedOnly: androidx.compose.runtime.MutableState<Boolean>,
    private val terms: List<String>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val buying: androidx.compose.runtime.MutableState<Boolean>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val problem: androidx.compose.runtime.MutableState<String>,
    private val retry: androidx.compose.runtime.MutableIntState,
    private val preview: androidx.compose.runtime.MutableState<ru.syrarix.android.ChatSticker?>,
    private val onClose: () -> Unit,
    private val model: ru.syrarix.android.NativeModel,
    private val confirmed: androidx.compose.runtime.MutableState<ru.syrarix.android.StickerShopPack?>,
) : @androidx.compose.runtime.Composable () -> kotlin.Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        ru.syrarix.android.MatchSheetSystemBars()
        // The view is used to reach the dialog window that hosts this content.
        val view = androidx.compose.ui.platform.LocalView.current
        val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
        // The requester is remembered so that every recomposition uses the same instance.
        val requester = androidx.compose.runtime.remember {
            androidx.compose.ui.focus.FocusRequester()
        }
        // The effect is keyed on searchVisible, so it restarts each time visibility flips.
        // Clearing focusSearch after the request means later restarts do not steal focus again.
        androidx.compose.runtime.LaunchedEffect(key1 = searchVisible) {
            if (searchVisible && focusSearch.value) {
                requester.requestFocus()
                focusSearch.value = false
            }
        }
        // SideEffect runs after every successful composition, so the window settings are reapplied
        // each time. The as? cast gives null when the parent is not a DialogWindowProvider, and
        // then nothing changes.
        androidx.compose.runtime.SideEffect {
            (view.parent as? androidx.compose.ui.window.DialogWindowProvider)
                ?.window
                ?.let { w ->
                    // No dimming behind the dialog and a transparent status bar.
                    w.setDimAmount(0f)
                    // The suppression covers the deprecated status-bar color setter.
                    @Suppress(names = ["DEPRECATION"])
                    w.setStatusBarColor(android.graphics.Color.TRANSPARENT)
                    // setStatusBarContrastEnforced exists only from API 29, so older devices skip
                    // it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        w.setStatusBarContrastEnforced(false)
                    }
                }
        }
        androidx.compose.material3.Surface(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            color = colors.background,
        ) {
            // Only the model and the close callback are passed on to the screen.
            StickerShopScreen(model = model, onClose = onClose)
        }
    }
}
