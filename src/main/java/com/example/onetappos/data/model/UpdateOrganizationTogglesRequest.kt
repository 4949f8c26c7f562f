/*
 * Bundles seven organization feature flags into one serializable request body.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * With no default values, decoding requires every flag to be present.
 */
@Serializable
data class UpdateOrganizationTogglesRequest(
    val useVariants: Boolean,
    val useCompareAtPrice: Boolean,
    val usePromoCodes: Boolean,
    val showStockMovements: Boolean,
    val showStockLocations: Boolean,
    val showExpenses: Boolean,
    val showCustomerBalances: Boolean
)
