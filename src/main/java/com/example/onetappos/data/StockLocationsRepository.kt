/*
 * Wraps SalesRouteApi's stock location calls so each one returns an ApiResult produced by
 * safeApiCall.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateStockLocationRequest
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.remote.SalesRouteApi

class StockLocationsRepository(private val api: SalesRouteApi) {

    /**
     * The .data unwrap happens inside safeApiCall, so callers get just the list.
     */
    suspend fun getAll(): ApiResult<List<StockLocationDto>> = safeApiCall { api.getStockLocations().data }

    suspend fun create(request: CreateStockLocationRequest): ApiResult<StockLocationDto> =
        safeApiCall { api.createStockLocation(request) }

    /**
     * Update takes the same request type as create, and the id selects which location changes.
     */
    suspend fun update(id: String, request: CreateStockLocationRequest): ApiResult<StockLocationDto> =
        safeApiCall { api.updateStockLocation(id, request) }
}
