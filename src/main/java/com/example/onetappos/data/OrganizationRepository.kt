/*
 * Reads and updates the caller's own organization through the remote API, wrapping each call in
 * safeApiCall so results come back as ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.OrganizationDto
import com.example.onetappos.data.model.UpdateOrganizationTogglesRequest
import com.example.onetappos.data.remote.SalesRouteApi

class OrganizationRepository(private val api: SalesRouteApi) {

    suspend fun getMyOrganization(): ApiResult<OrganizationDto> =
        safeApiCall { api.getMyOrganization() }

    /**
     * All seven flags are required and sent in one request; this method offers no way to update a
     * single toggle alone.
     */
    suspend fun updateToggles(
        useVariants: Boolean,
        useCompareAtPrice: Boolean,
        usePromoCodes: Boolean,
        showStockMovements: Boolean,
        showStockLocations: Boolean,
        showExpenses: Boolean,
        showCustomerBalances: Boolean
    ): ApiResult<OrganizationDto> =
        safeApiCall {
            // Named arguments map each parameter to the request field of the same name, so
            // reordering the parameters cannot swap two flags.
            api.updateMyOrganization(
                UpdateOrganizationTogglesRequest(
                    useVariants = useVariants,
                    useCompareAtPrice = useCompareAtPrice,
                    usePromoCodes = usePromoCodes,
                    showStockMovements = showStockMovements,
                    showStockLocations = showStockLocations,
                    showExpenses = showExpenses,
                    showCustomerBalances = showCustomerBalances
                )
            )
        }
}
