/*
 * Wraps a list of product variant objects as a request body that kotlinx.serialization can encode.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetProductVariantsRequest(
    val variants: List<ProductVariantDto>
)
