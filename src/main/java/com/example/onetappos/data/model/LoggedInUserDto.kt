package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * The signed-in user in the login reply.
 */
@Serializable
data class LoggedInUserDto(
    val id: String,
    val role: Role,
    val organizationId: String,
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
