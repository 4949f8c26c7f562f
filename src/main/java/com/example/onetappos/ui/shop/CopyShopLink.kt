package com.example.onetappos.ui.shop

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Helper to copy the provided shop URL into the clipboard.
 */
suspend fun copyShopLink(
    clipboard: Clipboard,
    shopUrl: String
) {
    // The label only describes the clip; pasting yields shopUrl exactly as passed.
    val clip: ClipData = ClipData.newPlainText("Shop link", shopUrl)
    clipboard.setClipEntry(ClipEntry(clip))
}
