/*
 * Passes a picked Uri through copyUriToCacheFile and reports the resulting File to the callback
 * tagged as MediaType.VIDEO.
 */
package com.example.onetappos.ui.products

import android.content.Context
import android.net.Uri
import com.example.onetappos.data.model.MediaType
import com.example.onetappos.ui.common.copyUriToCacheFile
import java.io.File

internal class GalleryVideoSelection(
    private val context: Context,
    private val uri: Uri,
    private val onMediaFileSelected: (File, MediaType) -> Unit
) {

    fun select() {
        val copiedFile = copyUriToCacheFile(
            context,
            uri
        )
        // A null copy result drops the selection silently, so callers cannot tell a failure from
        // no call.
        if (copiedFile != null) {
            onMediaFileSelected(copiedFile, MediaType.VIDEO)
        }
    }
}
