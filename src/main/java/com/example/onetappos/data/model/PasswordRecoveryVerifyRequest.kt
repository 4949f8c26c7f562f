/*
 * Serializable request body sending an email together with its otp string.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryVerifyRequest(
    val email: String,
    val otp: String
)
