/*
 * Wraps the wallet calls of SalesRouteApi so each returns an ApiResult built by safeApiCall.
 * Callers read the wallet, its transactions and its withdrawals. They then move a withdrawal
 * along: request it with an amount and phone, then confirm it, resend its OTP or cancel it by id.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.ConfirmWithdrawalRequest
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.RequestWithdrawalRequest
import com.example.onetappos.data.model.WalletDto
import com.example.onetappos.data.model.WalletTransactionDto
import com.example.onetappos.data.model.WithdrawalDto
import com.example.onetappos.data.remote.SalesRouteApi

class WalletRepository(private val api: SalesRouteApi) {

    suspend fun getWallet(): ApiResult<WalletDto> = safeApiCall { api.getWallet() }

    /**
     * The list endpoints answer with a wrapper, so only its data field is passed on.
     */
    suspend fun getTransactions(): ApiResult<List<WalletTransactionDto>> =
        safeApiCall { api.getWalletTransactions().data }

    suspend fun getWithdrawals(): ApiResult<List<WithdrawalDto>> =
        safeApiCall { api.getWithdrawals().data }

    suspend fun requestWithdrawal(amount: Money, phone: String): ApiResult<WithdrawalDto> =
        safeApiCall { api.requestWithdrawal(RequestWithdrawalRequest(amount, phone)) }

    /**
     * The id names an existing withdrawal, and the OTP goes inside a ConfirmWithdrawalRequest
     * body.
     */
    suspend fun confirmWithdrawal(id: String, otp: Int): ApiResult<WithdrawalDto> =
        safeApiCall { api.confirmWithdrawal(id, ConfirmWithdrawalRequest(otp)) }

    suspend fun resendOtp(id: String): ApiResult<WithdrawalDto> =
        safeApiCall { api.resendWithdrawalOtp(id) }

    suspend fun cancelWithdrawal(id: String): ApiResult<WithdrawalDto> =
        safeApiCall { api.cancelWithdrawal(id) }
}
