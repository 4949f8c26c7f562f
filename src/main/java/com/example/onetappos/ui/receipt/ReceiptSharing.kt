package com.example.onetappos.ui.receipt

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import com.example.onetappos.ui.common.shareImageBitmap

/** Shares the receipt as an image via the system share sheet. */
fun shareReceiptBitmap(context: Context, bitmap: ImageBitmap) {
    // Plain strings passed in the order shareImageBitmap declares them. Swapping them silently
    // changes their meaning.
    shareImageBitmap(
        context,
        bitmap,
        "receipts",
        "receipt",
        "Share receipt",
    )
}
