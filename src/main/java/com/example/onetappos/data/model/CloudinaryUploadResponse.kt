/*
 * Decodes an upload response's secure_url JSON key into the secureUrl property.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudinaryUploadResponse(
    @SerialName("secure_url")
    val secureUrl: String
)
