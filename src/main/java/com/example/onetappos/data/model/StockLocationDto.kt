/*
 * Serializable stock location record with an optional agent, creation time and total stock
 * quantity.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input leave the defaulted fields null.
 */
@Serializable
data class StockLocationDto(
    val id: String,
    val name: String,
    val type: String,
    val agentId: String? = null,
    val referenceId: String? = null,
    val agent: UserDto? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null,
    val totalStockQuantity: Int? = null
)
