/*
 * Promo code discount kinds, encoded as the lowercase strings "percentage" and "fixed".
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PromoCodeType {
    @SerialName("percentage") PERCENTAGE,
    @SerialName("fixed")      FIXED
}
