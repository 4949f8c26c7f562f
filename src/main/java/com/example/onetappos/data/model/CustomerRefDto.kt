package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Lightweight reference to a customer. [displayName] resolves a blank/missing name to
 * "Unknown Customer" so a list or receipt never has to reinvent that fallback.
 */
@Serializable
data class CustomerRefDto(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val email: String? = null
) {
    /**
     * Nulls are dropped before joining; two empty names join to " ", which is blank, so the
     * fallback still applies.
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { "Unknown Customer" }
}
