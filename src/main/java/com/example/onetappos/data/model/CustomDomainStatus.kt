/*
 * Enumerates custom domain states, each read and written in JSON under its lowercase name, such as
 * "pending".
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CustomDomainStatus {
    @SerialName("none") NONE,
    @SerialName("pending") PENDING,
    @SerialName("active") ACTIVE,
    @SerialName("failed") FAILED,
}
