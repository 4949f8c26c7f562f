/*
 * Holds the two steps of the withdrawal dialog: first the amount and phone form, then the OTP step
 * tied to the created withdrawal.
 */
package com.example.onetappos.ui.wallet

import com.example.onetappos.data.model.WithdrawalDto

sealed interface WithdrawDialogState {
    data class Form(
        val amountText: String = "",
        val phoneText: String = "",
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null,
    ) : WithdrawDialogState

    /**
     * isSubmitting and isResending track separate calls, and infoMessage carries the resend
     * notice.
     */
    data class Otp(
        val withdrawal: WithdrawalDto,
        val otpText: String = "",
        val isSubmitting: Boolean = false,
        val isResending: Boolean = false,
        val errorMessage: String? = null,
        val infoMessage: String? = null,
    ) : WithdrawDialogState
}
