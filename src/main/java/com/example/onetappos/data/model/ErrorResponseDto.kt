package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Error body returned by the backend; every field is optional.
 */
@Serializable
data class ErrorResponseDto(
    val statusCode: Int? = null,
    val message: String? = null,
    val error: String? = null,
)
