/*
 * Draws text as a Code 128 barcode with ZXing: each set bit of the encoded matrix becomes a black
 * pixel and each clear bit a white one, in an RGB_565 bitmap of the given size.
 */
package com.example.onetappos.ui.products

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

fun generateCode128Bitmap(content: String, width: Int = 600, height: Int = 200): Bitmap {
    val matrix = MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

    for (x in 0 until width) {
        for (y in 0 until height) {
            val color = if (matrix[x, y]) Color.BLACK else Color.WHITE
            bitmap.setPixel(x, y, color)
        }
    }
    return bitmap
}
