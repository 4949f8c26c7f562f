/*
 * Checks how safeApiCall turns a thrown exception into an ApiResult. An HttpException keeps its
 * status code and raw error body, an IOException becomes Network, any other exception becomes
 * Unknown, and a normal return is wrapped in Success.
 */
package com.example.onetappos.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class SafeApiCallTest {
    @Test
    fun mapsFailuresToApiErrors() = runBlocking {
        val http = HttpException(Response.error<Unit>(400, """{"message":"No"}""".toResponseBody()))
        assertEquals(ApiResult.Error(ApiError.Http(400, """{"message":"No"}""")), safeApiCall { throw http })
        assertEquals(ApiResult.Error(ApiError.Network), safeApiCall { throw IOException() })
        val other = safeApiCall { throw IllegalStateException() }
        assertTrue((other as ApiResult.Error).error is ApiError.Unknown)
        assertEquals(ApiResult.Success(1), safeApiCall { 1 })
    }

    /**
     * Cancellation must pass through safeApiCall rather than turn into an Error. The test passes
     * only if runBlocking rethrows it.
     */
    @Test(expected = CancellationException::class)
    fun rethrowsCancellation() {
        runBlocking { safeApiCall { throw CancellationException() } }
    }
}
