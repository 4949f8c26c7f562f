/*
 * Holds one shop's identity, branding, contact, payment, delivery-fee and custom-domain settings
 * as a serializable record. Only id, name, slug and stockLocationId have no default, so input may
 * leave out every other field. The delivery mode and the three money amounts are read and written
 * through their own serializers.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Missing optional fields become null or false, DISABLED delivery and NONE domain status, so
 * callers must handle a null fixed fee, fallback fee or free-delivery threshold.
 */
@Serializable
data class ShopDto(
    val id: String,
    val name: String,
    val slug: String,
    val description: String? = null,
    val bannerUrl: String? = null,
    val logoUrl: String? = null,
    val announcementMessage: String? = null,
    val aboutMarkdown: String? = null,
    val heroProductId: String? = null,
    val stockLocationId: String,
    val phone: String? = null,
    val email: String? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val accentColor: String? = null,
    val acceptsCashOnDelivery: Boolean = false,
    val acceptsMobileMoney: Boolean = false,
    val district: String? = null,
    @Serializable(with = DeliveryFeeModeSerializer::class)
    val deliveryFeeMode: DeliveryFeeMode = DeliveryFeeMode.DISABLED,
    @Serializable(with = MoneySerializer::class)
    val deliveryFixedFee: Money? = null,
    @Serializable(with = MoneySerializer::class)
    val deliveryFallbackFee: Money? = null,
    @Serializable(with = MoneySerializer::class)
    val freeDeliveryThreshold: Money? = null,
    val isOnline: Boolean = false,
    val customDomain: String? = null,
    val customDomainStatus: CustomDomainStatus = CustomDomainStatus.NONE,
    val customDomainError: String? = null,
)
