/*
 * Serializable request body carrying email, new password and passwordUpdateToken together in one
 * object.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryUpdateRequest(
    val email: String,
    val password: String,
    val passwordUpdateToken: String
)
