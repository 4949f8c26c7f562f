/*
 * Holds the fields for creating a product as a serializable class; only name, both prices and
 * organizationId lack defaults and must be given.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, defaulted fields may be absent when decoding, and the Json
 * encodeDefaults setting decides whether they are written.
 */
@Serializable
data class CreateProductRequest(
    val name: String,
    val categoryId: String? = null,
    val description: String? = null,
    @Serializable(with = MoneySerializer::class)
    val sellingPrice: Money,
    @Serializable(with = MoneySerializer::class)
    val reserveSellingPrice: Money,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val minStock: Double? = null,
    val imgUrl: String? = null,
    val unitMeasureId: String? = null,
    val vendorId: String? = null,
    val organizationId: String,
    val barcode: String? = null,
    val isFeatured: Boolean = false,
    val featuredRank: Int? = null,
)
