/*
 * Runs login and the three-step password recovery against SalesRouteApi, wrapping each call in
 * safeApiCall so failures come back as ApiResult.Error instead of thrown exceptions. Login is the
 * only flow that writes to SessionRepository: it stores a Session built from the response, and
 * logout clears it. Recovery goes initiate, then verify OTP, whose returned token is then passed
 * to updatePassword.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.LoginRequest
import com.example.onetappos.data.model.PasswordRecoveryInitiateRequest
import com.example.onetappos.data.model.PasswordRecoveryUpdateRequest
import com.example.onetappos.data.model.PasswordRecoveryVerifyRequest
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.Session
import com.example.onetappos.data.remote.SalesRouteApi

/**
 * Auth flows.
 */
class AuthRepository(
    private val api: SalesRouteApi,
    private val sessionRepository: SessionRepository,
) {

    /**
     * The session is saved only after every call succeeds; any failure, including the stock
     * location lookup, leaves the stored session untouched.
     */
    suspend fun login(email: String, password: String): ApiResult<Unit> = safeApiCall {
        val response = api.login(LoginRequest(email, password))
        val user = response.data

        // CASHIER: resolve active location from the agent-mapped stock location
        val locationId = if (user.role == Role.CASHIER) {
            // Takes the first location whose agentId matches the user; if none match, the cashier
            // is saved with a null active location. No token is stored yet, so the new one goes along.
            api.getStockLocations("Bearer ${response.accessToken}").data.firstOrNull { it.agentId == user.id }?.id
        } else null

        // userName falls back to first and last name joined with a space, skipping nulls; with
        // both missing it is an empty string.
        sessionRepository.save(
            Session(
                token = response.accessToken,
                role = user.role,
                organizationId = user.organizationId,
                organizationName = response.organizationData.name,
                currency = response.organizationData.currency,
                userId = user.id,
                userName = user.name
                    ?: listOfNotNull(user.firstName, user.lastName).joinToString(" "),
                activeLocationId = locationId,
            )
        )
    }

    /**
     * Clears only local session state; no server call is made here.
     */
    suspend fun logout() {
        sessionRepository.clear()
    }

    suspend fun initiatePasswordRecovery(email: String): ApiResult<Unit> = safeApiCall {
        api.initiatePasswordRecovery(PasswordRecoveryInitiateRequest(email))
    }

    /**
     * On success, carries the token that updatePassword needs.
     */
    suspend fun verifyPasswordRecoveryOtp(email: String, otp: String): ApiResult<String> = safeApiCall {
        api.verifyPasswordRecoveryOtp(PasswordRecoveryVerifyRequest(email, otp)).passwordUpdateToken
    }

    suspend fun updatePassword(email: String, password: String, passwordUpdateToken: String): ApiResult<Unit> =
        safeApiCall {
            api.updatePassword(PasswordRecoveryUpdateRequest(email, password, passwordUpdateToken))
        }
}
