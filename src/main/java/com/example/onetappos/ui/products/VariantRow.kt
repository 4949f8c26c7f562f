package com.example.onetappos.ui.products

/** A variant as edited on the form. */
data class VariantRow(
    val key: String,
    val id: String? = null,
    val name: String = "",
    val priceOverrideText: String = "",
    val compareAtPriceOverrideText: String = "",
    val barcodeText: String = "",
    val allocationText: Map<String, String> = emptyMap(),
)
