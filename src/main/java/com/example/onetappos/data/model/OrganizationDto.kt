/*
 * Holds an organization record decoded with kotlinx.serialization: its name, its currency and
 * on/off switches for optional features.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing name or currency becomes null, and each missing
 * flag becomes false.
 */
@Serializable
data class OrganizationDto(
    val id: String,
    val name: String? = null,
    val currency: String? = null,
    val useVariants: Boolean = false,
    val useCompareAtPrice: Boolean = false,
    val usePromoCodes: Boolean = false,
    val showStockMovements: Boolean = false,
    val showStockLocations: Boolean = false,
    val showExpenses: Boolean = false,
    val showCustomerBalances: Boolean = false
)
