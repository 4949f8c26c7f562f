/*
 * Serializable media entry that requires type and url, while id, position and variantId default to
 * null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductMediaDto(
    val id: String? = null,
    val type: MediaType,
    val url: String,
    val position: Int? = null,
    val variantId: String? = null
)
