package com.example.onetappos.ui.login

/**
 * Screen state for logging in; a success shows no state of its own, since the saved session moves
 * the app on.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
)
