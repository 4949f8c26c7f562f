/*
 * Serializable request body that wraps a list of ShopDeliveryFeeDto entries as one fees value.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetDeliveryFeesRequest(val fees: List<ShopDeliveryFeeDto>)
