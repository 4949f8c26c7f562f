/*
 * Serializable organization record; id, name and currency are required, other fields become null
 * when missing from input.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationDataDto(
    val id: String,
    val name: String,
    val currency: String,
    val address: String? = null,
    val contact: String? = null,
    val printerIp: String? = null,
    val printerPort: String? = null
)
