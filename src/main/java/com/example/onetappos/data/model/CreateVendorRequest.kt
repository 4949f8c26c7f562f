package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Input for creating a new vendor
 */
@Serializable
data class CreateVendorRequest(
    val vendorName: String,
    val vendorEmail: String? = null,
    val vendorPhone: String? = null,
    val email: String,
    val organizationId: String,
    val role: String = "vendor"
)
