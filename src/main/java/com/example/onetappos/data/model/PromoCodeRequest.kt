/*
 * Serializable promo code payload pairing a discount type and value with optional order minimum,
 * redemption caps and validity window.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted when decoding; isActive then becomes true.
 */
@Serializable
data class PromoCodeRequest(
    val code: String,
    val type: PromoCodeType,
    val value: Double,
    val minOrderAmount: Money? = null,
    val maxRedemptions: Int? = null,
    val maxRedemptionsPerCustomer: Int? = null,
    val startsAt: EpochMillis? = null,
    val expiresAt: EpochMillis? = null,
    val description: String? = null,
    val isActive: Boolean = true
)
