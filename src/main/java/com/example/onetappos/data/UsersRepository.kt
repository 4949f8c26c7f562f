/*
 * Each call wraps the SalesRouteApi user endpoints in safeApiCall, so callers get an ApiResult
 * rather than a thrown exception. List calls unwrap the response's data field, and vendor creation
 * sends blank optional fields as null.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.CreateStaffRequest
import com.example.onetappos.data.model.CreateVendorRequest
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.remote.SalesRouteApi
import java.util.UUID

class UsersRepository(private val api: SalesRouteApi) {

    /**
     * Passes "vendor" to getUsers and returns only the list inside the response's data field.
     */
    suspend fun getVendors(): ApiResult<List<UserDto>> =
        safeApiCall { api.getUsers("vendor").data }

    suspend fun createVendor(
        name: String,
        email: String?,
        phone: String?,
        organizationId: String
    ): ApiResult<UserDto> = safeApiCall {
        // Vendors without an email still need a unique login, so one is generated.
        val loginEmail = email?.takeIf { it.isNotBlank() }
            ?: "vendor-${UUID.randomUUID()}@vendors.example"
        // Blank email or phone become null, but loginEmail always holds either the given email or
        // a generated one, so it is never blank.
        api.createUser(
            CreateVendorRequest(
                name,
                email?.takeIf { it.isNotBlank() },
                phone?.takeIf { it.isNotBlank() },
                loginEmail,
                organizationId
            )
        )
    }

    suspend fun createStaff(request: CreateStaffRequest): ApiResult<UserDto> =
        safeApiCall { api.createStaffMember(request) }

    suspend fun updateStaff(id: String, request: CreateStaffRequest): ApiResult<UserDto> =
        safeApiCall { api.updateUser(id, request) }

    suspend fun deleteUser(id: String): ApiResult<Unit> =
        safeApiCall { api.deleteUser(id) }

    /**
     * Calls getUsers with no argument, unlike getVendors.
     */
    suspend fun getAllUsers(): ApiResult<List<UserDto>> =
        safeApiCall { api.getUsers().data }
}
