package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * A promo code that customers apply at checkout.
 */
@Serializable
data class PromoCodeDto(
    val id: String,
    val code: String,
    val type: PromoCodeType,
    /** The numeric discount value; how it is applied depends on [type]. */
    val value: Double,
    /** Apply only when the cart clears this threshold. */
    val minOrderAmount: Money? = null,
    /** Cap on total redemptions across all customers. */
    val maxRedemptions: Int? = null,
    val maxRedemptionsPerCustomer: Int? = null,
    val redemptionsCount: Int = 0,
    val startsAt: EpochMillis? = null,
    val expiresAt: EpochMillis? = null,
    val isActive: Boolean = true,
    val description: String? = null,
    val createdAt: EpochMillis? = null,
)
