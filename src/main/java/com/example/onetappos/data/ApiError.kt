/*
 * Failed-call kinds: connectivity loss, HTTP status with error body, or any other exception.
 */
package com.example.onetappos.data

sealed interface ApiError {
    data object Network : ApiError
    data class Http(val code: Int, val bodyMessage: String?) : ApiError
    data class Unknown(val throwable: Throwable) : ApiError
}
