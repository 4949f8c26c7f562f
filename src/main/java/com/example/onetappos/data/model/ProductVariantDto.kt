package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Only name is required when decoding; any other property missing from the input falls back to its
 * default, null or an empty allocations list.
 */
@Serializable
data class ProductVariantDto(
    val id: String? = null,
    val name: String,
    val priceOverride: Money? = null,
    val compareAtPriceOverride: Money? = null,
    val position: Int? = null,
    val allocations: List<VariantAllocationDto> = emptyList(),
    val stockQuantity: Int? = null,
    val barcode: String? = null,
)
