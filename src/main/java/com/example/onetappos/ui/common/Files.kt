package com.example.onetappos.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.FileProvider
import java.io.File

/** Copies a picked content [uri] into the cache's picked/ folder; null when it cannot be read. */
fun copyUriToCacheFile(context: Context, uri: Uri): File? = runCatching {
    val dir = File(context.cacheDir, "picked").apply { mkdirs() }
    val type = context.contentResolver.getType(uri)
    val extension = type?.substringAfter('/', "")?.takeIf { it.isNotBlank() && it != "*" }
    val file = File(dir, "picked_${System.currentTimeMillis()}" + (extension?.let { ".$it" } ?: ""))
    context.contentResolver.openInputStream(uri)!!.use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    file
}.getOrNull()

/** Writes [bitmap] as a PNG under the cache's [folder] and opens the share sheet for it. */
fun shareImageBitmap(
    context: Context,
    bitmap: ImageBitmap,
    folder: String,
    filePrefix: String,
    chooserTitle: String,
) {
    val dir = File(context.cacheDir, folder).apply { mkdirs() }
    val file = File(dir, "${filePrefix}_${System.currentTimeMillis()}.png")
    file.outputStream().use { bitmap.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}
