package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * A user of the organization: staff, vendor or customer. [role] is the raw wire string, since
 * vendors and customers have roles that [Role] does not hold.
 */
@Serializable
data class UserDto(
    val id: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val vendorName: String? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null
) {
    /**
     * A vendor's name, else the first and last names joined; the e-mail when both are blank.
     */
    val displayName: String
        get() = (vendorName ?: listOfNotNull(firstName, lastName).joinToString(" "))
            .ifBlank { email.orEmpty() }
}
