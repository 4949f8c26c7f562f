package com.example.onetappos.ui.stockmovements

import com.example.onetappos.data.model.ProductVariantDto

/**
 * One editable line of a stock movement form. The defaults give a blank PENDING line with no
 * product chosen.
 */
data class MovementLineItem(
    val key: String,
    val productId: String? = null,
    val quantityText: String = "",
    val status: LineStatus = LineStatus.PENDING,
    val errorMessage: String? = null,
    val variants: List<ProductVariantDto> = emptyList(),
    // Quantity text entered per variant.
    val variantQuantityText: Map<String, String> = emptyMap(),
) {
    /** Sum of the parsed variant quantities; unparsable entries count as zero. */
    val variantTotal: Double
        get() = variantQuantityText.values.sumOf { it.toDoubleOrNull() ?: 0.0 }
}
