package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Shop update request; all fields optional.
 */
@Serializable
data class UpdateShopRequest(
    val name: String? = null,
    val slug: String? = null,
    val description: String? = null,
    val bannerUrl: String? = null,
    val logoUrl: String? = null,
    val announcementMessage: String? = null,
    val aboutMarkdown: String? = null,
    val heroProductId: String? = null,
    val stockLocationId: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val accentColor: String? = null,
    val acceptsCashOnDelivery: Boolean? = null,
    val acceptsMobileMoney: Boolean? = null,
    val district: String? = null,
    val deliveryFeeMode: DeliveryFeeMode? = null,
    val deliveryFixedFee: Money? = null,
    val deliveryFallbackFee: Money? = null,
    val freeDeliveryThreshold: Money? = null,
    val isOnline: Boolean? = null,
)
