/*
 * Serializable request body that wraps one domain string for setting a custom domain.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetCustomDomainRequest(
    val domain: String
)
