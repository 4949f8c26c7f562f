/*
 * Serializable request body that sends the withdrawal confirmation code as a JSON integer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmWithdrawalRequest(
    val otp: Int
)
