/*
 * Serializable reply holding one optional IP string, which stays null when its key is absent.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TargetIpResponse(
    val ip: String? = null
)
