/*
 * Serializable payload of a shop's name, slug and stock location ID.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopRequest(
    val name: String,
    val slug: String,
    val stockLocationId: String
)
