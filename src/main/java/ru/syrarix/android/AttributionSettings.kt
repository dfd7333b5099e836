/*
 * Renders two rows in a settings column. The first credits the GeoNames settlement-coordinate data
 * and the second shows its CC BY 4.0 license. Tapping either row passes the matching web page and
 * the stored Context to openExternal.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class AttributionSettings(private val context: Context) {
    @Composable
    fun ColumnScope.Content() {
        SettingsItem(
            "GeoNames",
            subtitle = "Выборка координат населённых пунктов. Данные предоставлены как есть, без гарантий.",
            icon = R.drawable.ic_catalog_map,
        ) {
            openExternal(context, Uri.parse("https://www.geonames.org/export/"))
        }
        SettingsDivider()
        SettingsItem("Лицензия CC BY 4.0", subtitle = "Условия использования данных GeoNames", icon = R.drawable.kd_chat_document) {
            openExternal(context, Uri.parse("https://creativecommons.org/licenses/by/4.0/"))
        }
    }
}
