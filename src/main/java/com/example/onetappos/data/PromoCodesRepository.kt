/*
 * Forwards promo code listing, creation, update and deletion to SalesRouteApi, passing each call
 * through safeApiCall so every method returns an ApiResult rather than the raw response.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.PromoCodeDto
import com.example.onetappos.data.model.PromoCodeRequest
import com.example.onetappos.data.remote.SalesRouteApi

class PromoCodesRepository(private val api: SalesRouteApi) {
    suspend fun getPromoCodes(): ApiResult<List<PromoCodeDto>> = safeApiCall {
        // Only the data field of the list response is returned, so callers get the bare list
        // inside the ApiResult.
        api.getPromoCodes().data
    }

    suspend fun createPromoCode(request: PromoCodeRequest): ApiResult<PromoCodeDto> = safeApiCall {
        api.createPromoCode(request)
    }

    suspend fun updatePromoCode(
        id: String,
        request: PromoCodeRequest
    ): ApiResult<PromoCodeDto> = safeApiCall {
        api.updatePromoCode(id, request)
    }

    suspend fun deletePromoCode(id: String): ApiResult<Unit> = safeApiCall {
        api.deletePromoCode(id)
    }
}
