/*
 * Enumerates order states; kotlinx.serialization encodes each under its @SerialName string, such
 * as "out_for_delivery", not its Kotlin constant name.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    @SerialName("pending")
    PENDING,
    @SerialName("confirmed")
    CONFIRMED,
    @SerialName("out_for_delivery")
    OUT_FOR_DELIVERY,
    @SerialName("delivered")
    DELIVERED,
    @SerialName("cancelled")
    CANCELLED
}
