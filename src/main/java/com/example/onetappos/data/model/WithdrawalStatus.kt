/*
 * Lists the states a withdrawal can take; each constant is encoded as the lowercase string in its
 * SerialName rather than the constant's own name.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WithdrawalStatus {
    @SerialName("pending_otp") PENDING_OTP,
    @SerialName("processing") PROCESSING,
    @SerialName("completed") COMPLETED,
    @SerialName("failed") FAILED,
    @SerialName("cancelled") CANCELLED,
}
