/*
 * Lists and records stock movements through SalesRouteApi, with each call wrapped by safeApiCall
 * into an ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.StockMovementDto
import com.example.onetappos.data.remote.SalesRouteApi

class StockMovementsRepository(private val api: SalesRouteApi) {

    /**
     * Only the response's .data field is returned, unwrapped within safeApiCall.
     */
    suspend fun getAll(): ApiResult<List<StockMovementDto>> = safeApiCall { api.getStockMovements().data }

    suspend fun create(request: CreateStockMovementRequest): ApiResult<StockMovementDto> =
        safeApiCall { api.createStockMovement(request) }
}
