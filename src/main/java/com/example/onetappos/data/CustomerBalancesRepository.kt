/*
 * Wraps the remote SalesRouteApi for customer accounts: creating and deleting customers, reading
 * balances and payments, recording payments, and posting or listing balance adjustments. Each
 * method makes one API call inside safeApiCall and hands the caller an ApiResult rather than the
 * raw response. List endpoints return a wrapper, and only its data field is passed on. The class
 * keeps no state besides the api instance.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.AdjustCustomerBalanceRequest
import com.example.onetappos.data.model.CreateCustomerPaymentRequest
import com.example.onetappos.data.model.CreateCustomerRequest
import com.example.onetappos.data.model.CustomerBalanceAdjustmentDto
import com.example.onetappos.data.model.CustomerBalanceDto
import com.example.onetappos.data.model.CustomerPaymentDto
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.remote.SalesRouteApi
import java.util.UUID

class CustomerBalancesRepository(
    private val api: SalesRouteApi
) {

    suspend fun createCustomer(
        firstName: String,
        lastName: String?,
        phone: String?,
        email: String?,
        organizationId: String
    ): ApiResult<UserDto> = safeApiCall {
        // Blank optional strings become null, so a lastName of "  " is sent as null, while
        // firstName is sent exactly as given; a blank email also counts as missing, and each such
        // call builds its value from a fresh random UUID.
        api.createCustomer(
            CreateCustomerRequest(
                firstName = firstName,
                lastName = lastName?.takeIf { it.isNotBlank() },
                // A placeholder address is generated when no email is given
                email = email?.takeIf { it.isNotBlank() } ?: "customer-${UUID.randomUUID()}@shop.example",
                phone = phone?.takeIf { it.isNotBlank() },
                organizationId = organizationId
            )
        )
    }

    suspend fun deleteCustomer(customerId: String): ApiResult<Unit> = safeApiCall {
        api.deleteUser(customerId)
        // The API response is dropped and Unit returned, so a successful result carries no data.
        Unit
    }

    suspend fun getBalances(): ApiResult<List<CustomerBalanceDto>> = safeApiCall {
        api.getCustomerBalances().data
    }

    /**
     * Reuses the balances endpoint filtered by customerId and keeps only the first entry; an empty
     * list gives null inside the result.
     */
    suspend fun getBalance(customerId: String): ApiResult<CustomerBalanceDto?> = safeApiCall {
        api.getCustomerBalances(customerId).data.firstOrNull()
    }

    suspend fun getPayments(customerId: String): ApiResult<List<CustomerPaymentDto>> = safeApiCall {
        api.getCustomerPayments(customerId).data
    }

    suspend fun addPayment(
        amount: Money,
        reference: String?,
        customerId: String,
        agentId: String,
        organizationId: String
    ): ApiResult<CustomerPaymentDto> = safeApiCall {
        // Unlike createCustomer, a blank reference is not turned into null here.
        api.createCustomerPayment(
            CreateCustomerPaymentRequest(
                amount = amount,
                reference = reference,
                customerId = customerId,
                agentId = agentId,
                organizationId = organizationId
            )
        )
    }

    suspend fun adjustBalance(
        customerId: String,
        amount: Money,
        note: String?
    ): ApiResult<CustomerBalanceAdjustmentDto> = safeApiCall {
        // customerId goes as a separate argument, while amount and note form the request body.
        api.adjustCustomerBalance(
            customerId,
            AdjustCustomerBalanceRequest(amount = amount, note = note)
        )
    }

    suspend fun getAdjustments(customerId: String): ApiResult<List<CustomerBalanceAdjustmentDto>> = safeApiCall {
        api.getCustomerBalanceAdjustments(customerId).data
    }
}
