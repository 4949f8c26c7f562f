/*
 * Email and password credentials, serialized by kotlinx.serialization as a two-field JSON object.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
