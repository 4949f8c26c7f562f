package com.example.onetappos.ui.passwordreset

/**
 * Screen state for the reset request; sentTo being non-null marks success.
 */
data class RequestResetUiState(
    val email: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    // Set to the submitted email once the reset request succeeds.
    val sentTo: String? = null
)
