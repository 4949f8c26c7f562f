/*
 * Drives the new-password form, holding the email and reset token given at creation for the
 * ViewModel's whole life. Field edits update the state flow, and submit checks the length and the
 * match locally before calling updatePassword on the repository. The result ends the submitting
 * phase and either marks success or shows a readable error message.
 */
package com.example.onetappos.ui.passwordreset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.AuthRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the state for choosing a new password during password reset and
 * submits it together with the reset token.
 */
class NewPasswordViewModel(
    private val email: String,
    private val passwordUpdateToken: String,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(NewPasswordUiState())
    val state: StateFlow<NewPasswordUiState> = _state

    fun onPasswordChange(password: String) {
        // Editing either field clears any earlier error, so a stale message disappears as soon as
        // the user types.
        _state.update { it.copy(password = password, errorMessage = null) }
    }

    fun onConfirmPasswordChange(confirmPassword: String) {
        _state.update { it.copy(confirmPassword = confirmPassword, errorMessage = null) }
    }

    fun submit() {
        // Reads the state once, so the request sends the password as it was at this moment even if
        // fields change while it runs.
        val current = _state.value

        // The length check runs first, so "abc" with confirmation "xyz" shows only the length
        // message; six characters such as "abc123" pass.
        if (current.password.length < 6) {
            _state.update { it.copy(errorMessage = "Password must be at least 6 characters") }
            return
        }
        if (current.password != current.confirmPassword) {
            _state.update { it.copy(errorMessage = "Passwords don't match") }
            return
        }

        // isSubmitting is set before launching, letting the UI show progress while the request is
        // in flight.
        _state.update { it.copy(isSubmitting = true, errorMessage = null) }

        viewModelScope.launch {
            val result = authRepository.updatePassword(
                email = email,
                password = current.password,
                passwordUpdateToken = passwordUpdateToken,
            )
            when (result) {
                is ApiResult.Success -> _state.update { it.copy(isSubmitting = false, succeeded = true) }
                is ApiResult.Error -> _state.update {
                    // Errors are turned into display text with toUserMessage, and succeeded stays
                    // false so the form remains usable.
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    companion object {
        /**
         * Email and token come from the caller, while the repository comes from container().
         */
        fun factory(email: String, passwordUpdateToken: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                NewPasswordViewModel(email, passwordUpdateToken, container().authRepository)
            }
        }
    }
}
