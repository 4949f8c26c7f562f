/*
 * Exposes the shop endpoints of SalesRouteApi as suspend calls, each run through safeApiCall so
 * callers receive an ApiResult instead of the raw response. The methods share only the injected
 * api and keep no state of their own. Request bodies are built here from plain arguments, except
 * in updateShop, which takes a prepared UpdateShopRequest.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateShopRequest
import com.example.onetappos.data.model.SetCustomDomainRequest
import com.example.onetappos.data.model.SetDeliveryFeesRequest
import com.example.onetappos.data.model.ShopAnalyticsDto
import com.example.onetappos.data.model.ShopDeliveryFeeDto
import com.example.onetappos.data.model.ShopDto
import com.example.onetappos.data.model.UpdateShopRequest
import com.example.onetappos.data.remote.SalesRouteApi

class ShopRepository(private val api: SalesRouteApi) {

    /**
     * A missing shop arrives as an error (HTTP 404), not as a null shop.
     */
    suspend fun getMyShop(): ApiResult<ShopDto> = safeApiCall { api.getMyShop() }

    /**
     * Arguments go into CreateShopRequest by position, so swapping name and slug at a call site
     * still compiles without error.
     */
    suspend fun createShop(name: String, slug: String, stockLocationId: String): ApiResult<ShopDto> =
        safeApiCall { api.createShop(CreateShopRequest(name, slug, stockLocationId)) }

    suspend fun updateShop(id: String, request: UpdateShopRequest): ApiResult<ShopDto> =
        safeApiCall { api.updateShop(id, request) }

    suspend fun getAnalytics(): ApiResult<ShopAnalyticsDto> =
        safeApiCall { api.getShopAnalytics() }

    suspend fun getDeliveryFees(): ApiResult<List<ShopDeliveryFeeDto>> =
        safeApiCall { api.getDeliveryFees() }

    suspend fun setDeliveryFees(fees: List<ShopDeliveryFeeDto>): ApiResult<List<ShopDeliveryFeeDto>> =
        safeApiCall { api.setDeliveryFees(SetDeliveryFeesRequest(fees)) }

    // ── Custom domain ────────────────────────────────────────────────

    suspend fun setCustomDomain(domain: String): ApiResult<ShopDto> =
        safeApiCall { api.setCustomDomain(SetCustomDomainRequest(domain)) }

    suspend fun verifyCustomDomain(): ApiResult<ShopDto> =
        safeApiCall { api.verifyCustomDomain() }

    suspend fun removeCustomDomain(): ApiResult<ShopDto> =
        safeApiCall { api.removeCustomDomain() }

    /**
     * Unwraps only the ip field of the response, so the ApiResult holds a possibly null String
     * rather than the whole response object.
     */
    suspend fun getCustomDomainTargetIp(): ApiResult<String?> =
        safeApiCall { api.getCustomDomainTargetIp().ip }
}
