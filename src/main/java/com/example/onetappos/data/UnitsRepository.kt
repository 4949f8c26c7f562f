/*
 * Lists, creates and deletes measurement units through SalesRouteApi, returning ApiResult values
 * from safeApiCall.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateUnitRequest
import com.example.onetappos.data.model.UnitMeasureDto
import com.example.onetappos.data.remote.SalesRouteApi

class UnitsRepository(private val api: SalesRouteApi) {

    suspend fun getUnits(): ApiResult<List<UnitMeasureDto>> = safeApiCall { api.getUnits().data }

    /**
     * Callers pass only name and value, and the CreateUnitRequest is built inside the wrapped
     * call.
     */
    suspend fun createUnit(name: String, value: Double): ApiResult<UnitMeasureDto> =
        safeApiCall { api.createUnit(CreateUnitRequest(name, value)) }

    /**
     * The ApiResult carries Unit, so no deleted entity comes back.
     */
    suspend fun deleteUnit(id: String): ApiResult<Unit> = safeApiCall { api.deleteUnit(id) }
}
