/*
 * Fetches statistics for one organization from SalesRouteApi and returns them wrapped by
 * safeApiCall in an ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.StatsDto
import com.example.onetappos.data.remote.SalesRouteApi

class StatsRepository(private val api: SalesRouteApi) {
    suspend fun getStats(organizationId: String): ApiResult<StatsDto> {
        return safeApiCall { api.getStats(organizationId) }
    }
}
