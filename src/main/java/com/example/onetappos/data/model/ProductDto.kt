/*
 * Holds one product record for kotlinx.serialization JSON, with nested unit-measure and category
 * objects; absent optional keys decode to null or false. compareAtPrice and minStock go through
 * custom serializers.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Keys without defaults (id, name, both selling prices, organizationId) must appear in the input,
 * or decoding throws.
 */
@Serializable
data class ProductDto(
    val id: String,
    val name: String,
    val categoryId: String? = null,
    val description: String? = null,

    val sellingPrice: Money,
    val reserveSellingPrice: Money,

    @Serializable(with = MoneySerializer::class)
    val compareAtPrice: Money? = null,

    @Serializable(with = FlexibleDoubleSerializer::class)
    val minStock: Double? = null,

    val imgUrl: String? = null,
    val unitMeasureId: String? = null,
    val vendorId: String? = null,
    val organizationId: String,
    val unitMeasure: UnitMeasureDto? = null,
    val category: CategoryDto? = null,

    // stock count
    val totalStockQuantity: Int? = null,

    val barcode: String? = null,

    val isFeatured: Boolean = false,

    // featured ordering
    val featuredRank: Int? = null
)
