/*
 * Order payment methods, mapped by SerialName to snake_case strings when encoded or decoded.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OrderPaymentMethod {
    @SerialName("cash_on_delivery")
    CASH_ON_DELIVERY,
    @SerialName("mobile_money")
    MOBILE_MONEY
}
