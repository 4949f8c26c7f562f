/*
 * Serializable response holding one required passwordUpdateToken string, so decoding needs that
 * field present.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryVerifyResponse(
    val passwordUpdateToken: String
)
