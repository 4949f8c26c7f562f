package com.example.onetappos.ui.shop

import android.content.Context
import android.net.Uri
import com.example.onetappos.ui.common.copyUriToCacheFile
import java.io.File

/**
 * Utility that copies a picked logo to cache and returns its File via [onLogoSelected].
 */
fun pickShopLogo(
    context: Context,
    uri: Uri,
    onLogoSelected: (File) -> Unit
) {
    val file = copyUriToCacheFile(context, uri)
    // A null copy result means onLogoSelected is never invoked; failure stays silent.
    if (file != null) onLogoSelected(file)
}
