/*
 * Runs a suspend block, mapping exceptions to ApiResult.Error: HttpException keeps status and
 * body, IOException becomes Network, the rest Unknown.
 */
package com.example.onetappos.data

import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

suspend fun <T> safeApiCall(block: suspend () -> T): ApiResult<T> = try {
    ApiResult.Success(block())
} catch (ce: CancellationException) {
    // Rethrown so cancellation isn't swallowed as Unknown.
    throw ce
} catch (http: HttpException) {
    val body = http.response()?.errorBody()?.string()
    ApiResult.Error(ApiError.Http(http.code(), body))
} catch (io: IOException) {
    ApiResult.Error(ApiError.Network)
} catch (t: Exception) {
    ApiResult.Error(ApiError.Unknown(t))
}
