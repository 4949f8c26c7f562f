package com.example.onetappos.ui.receipt

import android.content.Context

import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Captures [graphicsLayer]'s current pixels and opens a share sheet for the
 * resulting image.
 */
suspend fun shareReceiptLayer(context: Context, graphicsLayer: GraphicsLayer) {
    // Suspends while the image is read back. It shows what the layer last drew.
    shareReceiptBitmap(context, graphicsLayer.toImageBitmap())
}
