package com.example.onetappos.ui.receipt

/**
 * The receipt printer chosen on the receipt screen: its address and display name.
 */
data class ReceiptPrinterState(
    val address: String? = null,
    val name: String? = null,
)
