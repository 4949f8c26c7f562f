/*
 * Serializable request body for creating a customer, where lastName and phone may be null and role
 * defaults to "customer".
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerRequest(
    val firstName: String,
    val lastName: String? = null,
    val email: String,
    val phone: String? = null,
    val organizationId: String,
    val role: String = "customer"
)
