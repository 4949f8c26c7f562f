package com.example.onetappos.data.model

/** The signed-in state: auth token, role, organization and user, plus the optional
 * active location and selected printer. */
data class Session(
    val token: String,
    val role: Role,
    val organizationId: String,
    val organizationName: String,
    val currency: String,
    val userId: String,
    val userName: String,
    val activeLocationId: String? = null,
    val printerAddress: String? = null,
    val printerName: String? = null
)
