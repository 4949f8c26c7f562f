/*
 * Serializable payload of a staff member's names, email, phone, role and organization ID.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateStaffRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val role: String,
    val organizationId: String
)
