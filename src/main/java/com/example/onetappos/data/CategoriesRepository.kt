/*
 * Lists, creates and deletes categories through SalesRouteApi, running each call inside
 * safeApiCall so callers get an ApiResult.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.CreateCategoryRequest
import com.example.onetappos.data.remote.SalesRouteApi

class CategoriesRepository(private val api: SalesRouteApi) {

    /**
     * Only the listing unwraps the response's data field; creation returns the call's own result.
     */
    suspend fun getCategories(): ApiResult<List<CategoryDto>> =
        safeApiCall { api.getCategories().data }

    suspend fun createCategory(name: String): ApiResult<CategoryDto> =
        safeApiCall { api.createCategory(CreateCategoryRequest(name = name)) }

    suspend fun deleteCategory(id: String): ApiResult<Unit> =
        safeApiCall { api.deleteCategory(id) }
}
