/*
 * Reads stock locations and the stocks held at one location, with each call wrapped by safeApiCall
 * into an ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.StockDto
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.remote.SalesRouteApi

/**
 * getAllLocations makes the same getStockLocations call as StockLocationsRepository.getAll.
 */
class StockRepository(private val api: SalesRouteApi) {

    /** All stock locations from the API. */
    suspend fun getAllLocations(): ApiResult<List<StockLocationDto>> = safeApiCall { api.getStockLocations().data }

    /** Stocks for a location. */
    suspend fun getStocks(stockLocationId: String): ApiResult<List<StockDto>> =
        safeApiCall { api.getStocks(stockLocationId).data }
}
