package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * How the delivery fee is set for the business.
 *
 * - [DISABLED] — delivery fee mode "disabled"; also the fallback for unknown values.
 * - [FIXED] — delivery fee mode "fixed".
 * - [BY_DISTRICT] — delivery fee mode "by_district".
 */
@Serializable(with = DeliveryFeeModeSerializer::class)
enum class DeliveryFeeMode {
    /**
     * A new constant also needs a deserialize branch, or it reads back as DISABLED.
     */
    DISABLED,
    FIXED,
    BY_DISTRICT
}
