/*
 * Holds the form fields, submission flag, error text and success flag for choosing a new password.
 */
package com.example.onetappos.ui.passwordreset

data class NewPasswordUiState(
    val password: String = "",
    val confirmPassword: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val succeeded: Boolean = false,
)
