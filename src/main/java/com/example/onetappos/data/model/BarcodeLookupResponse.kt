/*
 * Pairs a ProductDto with an optional ProductVariantDto, which is left null when the input omits
 * it.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BarcodeLookupResponse(
    val product: ProductDto,
    val variant: ProductVariantDto? = null
)
