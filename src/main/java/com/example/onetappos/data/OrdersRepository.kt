/*
 * Wraps the remote API's order list and order status endpoints in safeApiCall, returning ApiResult
 * values.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.OrderDto
import com.example.onetappos.data.model.OrderStatus
import com.example.onetappos.data.model.UpdateOrderStatusRequest
import com.example.onetappos.data.remote.SalesRouteApi

class OrdersRepository(private val api: SalesRouteApi) {

    /**
     * A null status is passed straight to the API; only the data field of the response is
     * returned.
     */
    suspend fun getOrders(status: String? = null): ApiResult<List<OrderDto>> =
        safeApiCall { api.getOrders(status).data }

    suspend fun updateStatus(id: String, status: OrderStatus): ApiResult<OrderDto> =
        safeApiCall { api.updateOrderStatus(id, UpdateOrderStatusRequest(status)) }
}
