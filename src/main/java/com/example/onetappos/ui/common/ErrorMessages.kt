package com.example.onetappos.ui.common

import com.example.onetappos.data.ApiError
import com.example.onetappos.data.model.ErrorResponseDto
import kotlinx.serialization.json.Json

private val errorJson = Json { ignoreUnknownKeys = true }

/** The text shown to the user for a failed call: the server's message where it sends one. */
fun ApiError.toUserMessage(): String = when (this) {
    is ApiError.Http -> bodyMessage
        ?.let { runCatching { errorJson.decodeFromString<ErrorResponseDto>(it).message }.getOrNull() }
        ?.takeIf { it.isNotBlank() }
        ?: when (code) {
            400 -> "The request was not accepted."
            401 -> "Your session has expired. Please log in again."
            403 -> "You don't have permission to do that."
            404 -> "Not found."
            in 500..599 -> "The server had a problem. Please try again later."
            else -> "Request failed (HTTP $code)."
        }
    ApiError.Network -> "Can't reach the server. Check your connection and try again."
    is ApiError.Unknown -> "Something went wrong. Please try again."
}
