/*
 * Exposes the remote API's expense and expense-category operations as suspend functions, each
 * wrapped in safeApiCall so callers receive an ApiResult rather than the raw response. Listing is
 * scoped by organization ID, and the class keeps no state beyond the API reference.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateExpenseCategoryRequest
import com.example.onetappos.data.model.CreateExpenseRequest
import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.data.remote.SalesRouteApi

class ExpensesRepository(private val api: SalesRouteApi) {

    /**
     * Only the data field of the response is returned, so anything else the list response carries
     * is dropped.
     */
    suspend fun getExpenses(organizationId: String): ApiResult<List<ExpenseDto>> =
        safeApiCall { api.getExpenses(organizationId).data }

    suspend fun createExpense(request: CreateExpenseRequest): ApiResult<ExpenseDto> =
        safeApiCall { api.createExpense(request) }

    /**
     * Update reuses the create request model, with the target expense named by id.
     */
    suspend fun updateExpense(id: String, request: CreateExpenseRequest): ApiResult<ExpenseDto> =
        safeApiCall { api.updateExpense(id, request) }

    suspend fun deleteExpense(id: String): ApiResult<Unit> =
        safeApiCall { api.deleteExpense(id) }

    suspend fun getCategories(organizationId: String): ApiResult<List<ExpenseCategoryDto>> =
        safeApiCall { api.getExpenseCategories(organizationId).data }

    suspend fun createCategory(
        name: String,
        organizationId: String
    ): ApiResult<ExpenseCategoryDto> =
        safeApiCall { api.createExpenseCategory(CreateExpenseCategoryRequest(name, organizationId)) }

    suspend fun deleteCategory(id: String): ApiResult<Unit> =
        safeApiCall { api.deleteExpenseCategory(id) }
}
