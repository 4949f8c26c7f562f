/*
 * Call outcome holding data or an ApiError; Error fits any T through Nothing.
 */
package com.example.onetappos.data

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val error: ApiError) : ApiResult<Nothing>
}
