/*
 * Passes a picked Uri through copyUriToCacheFile and gives the File to a callback that takes no
 * media type.
 */
package com.example.onetappos.ui.products

import android.content.Context
import android.net.Uri
import com.example.onetappos.ui.common.copyUriToCacheFile
import java.io.File

internal class ImageSelection(
    private val context: Context,
    private val uri: Uri,
    private val onImageSelected: (File) -> Unit
) {

    fun select() {
        val copiedFile = copyUriToCacheFile(
            context,
            uri
        )
        // A null result is dropped without calling back.
        if (copiedFile != null) {
            onImageSelected(copiedFile)
        }
    }
}
