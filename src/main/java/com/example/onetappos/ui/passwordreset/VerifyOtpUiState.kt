package com.example.onetappos.ui.passwordreset

/**
 * Screen state for entering the code; defaults give an empty, idle form.
 */
data class VerifyOtpUiState(
    val otp: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    // Token returned once the OTP checks out.
    val passwordUpdateToken: String? = null
)
