package com.example.onetappos.ui.shop

import android.content.Context
import android.net.Uri
import com.example.onetappos.ui.common.copyUriToCacheFile
import java.io.File

/**
 * Copy the selected banner to cache and return its File using [onBannerSelected].
 */
fun pickShopBanner(
    context: Context,
    uri: Uri,
    onBannerSelected: (File) -> Unit
) {
    val file = copyUriToCacheFile(context, uri)
    // When the copy returns null, the callback is skipped and no error is reported.
    if (file != null) onBannerSelected(file)
}
