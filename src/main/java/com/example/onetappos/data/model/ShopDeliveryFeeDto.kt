/*
 * Serializable delivery fee for one district; fee is encoded by MoneySerializer, and id may be
 * omitted.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopDeliveryFeeDto(
    val id: String? = null,
    val district: String,
    @Serializable(with = MoneySerializer::class)
    val fee: Money
)
