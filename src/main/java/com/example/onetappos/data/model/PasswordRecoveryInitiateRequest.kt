/*
 * Serializable request body whose only field is the email; the property name serves as its
 * serialized key.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryInitiateRequest(
    val email: String
)
