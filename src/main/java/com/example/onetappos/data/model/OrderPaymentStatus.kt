/*
 * Order payment states, read and written as lowercase strings through SerialName.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OrderPaymentStatus {
    @SerialName("pending")
    PENDING,
    @SerialName("paid")
    PAID,
    @SerialName("failed")
    FAILED
}
