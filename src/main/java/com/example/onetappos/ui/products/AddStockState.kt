package com.example.onetappos.ui.products

import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.StockLocationDto

/** UI state for adding stock to a product. Pure data — no Android types. */
data class AddStockState(
    val product: ProductDto,
    val storeLocations: List<StockLocationDto> = emptyList(),
    val variants: List<ProductVariantDto> = emptyList(),
    val isLoadingContext: Boolean = true,
    // Selected location
    val locationId: String = "",
    // Non-variant mode
    val quantityText: String = "",
    // Variant mode: quantity typed per variant
    val variantQtyText: Map<String, String> = emptyMap(),
    val note: String = "",
    // Submission / error
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /** Total quantity across all variants (variant mode only). */
    val variantTotal: Int get() = variantQtyText.values.sumOf { it.toIntOrNull() ?: 0 }

    /**
     * Submitting needs a chosen location and a positive quantity. If the product has any variants,
     * only the per-variant total counts and quantityText is ignored. Blank or unparsable text
     * counts as 0, which blocks submission.
     */
    val canSubmit: Boolean get() = locationId.isNotBlank() && if (variants.isNotEmpty()) variantTotal > 0 else (quantityText.toIntOrNull() ?: 0) > 0

}
