/*
 * Sends sale creation, listing and deletion to SalesRouteApi, each wrapped by safeApiCall into an
 * ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateSaleRequest
import com.example.onetappos.data.model.SaleDto
import com.example.onetappos.data.remote.SalesRouteApi

class SalesRepository(private val api: SalesRouteApi) {
    suspend fun createSale(request: CreateSaleRequest): ApiResult<SaleDto> = safeApiCall {
        api.createSale(request)
    }

    /**
     * customerId defaults to null and is passed to the API unchanged; only the response's data
     * list is returned.
     */
    suspend fun getSales(organizationId: String, customerId: String? = null): ApiResult<List<SaleDto>> = safeApiCall {
        api.getSales(organizationId, customerId).data
    }

    suspend fun deleteSale(id: String): ApiResult<Unit> = safeApiCall {
        api.deleteSale(id)
    }
}
