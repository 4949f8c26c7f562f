/*
 * Serializable data holding a name, a type and two optional ids that default to null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateStockLocationRequest(
    val name: String,
    val type: String,
    val referenceId: String? = null,
    val agentId: String? = null
)
