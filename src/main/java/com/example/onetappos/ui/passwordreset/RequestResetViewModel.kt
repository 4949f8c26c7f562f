/*
 * Runs the screen where a user asks for a password reset. The UI sends typed text to
 * onEmailChange, calls submit and watches state. submit checks the email, sets isSubmitting, then
 * asks the repository in viewModelScope to start recovery. The request ends with either sentTo or
 * errorMessage set. A non-null sentTo is what onNavigationHandled later clears.
 */
package com.example.onetappos.ui.passwordreset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.AuthRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage

import com.example.onetappos.data.ApiResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RequestResetViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _state = MutableStateFlow(RequestResetUiState())
    val state: StateFlow<RequestResetUiState> = _state

    fun onEmailChange(email: String) {
        // Clearing errorMessage on each keystroke removes a stale error as soon as the user edits.
        _state.update { it.copy(email = email, errorMessage = null) }
    }

    fun submit() {
        val email = _state.value.email.trim()
        if (email.isBlank()) {
            _state.update { it.copy(errorMessage = "Enter your email") }
            return
        }
        _state.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // Both branches set isSubmitting back to false. On success sentTo gets the trimmed
            // email, not the raw field.
            when (val result = authRepository.initiatePasswordRecovery(email)) {
                is ApiResult.Success ->
                    _state.update { it.copy(isSubmitting = false, sentTo = email) }
                is ApiResult.Error ->
                    _state.update { it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    /** Called once the screen has moved on, so coming back does not move on again. */
    fun onNavigationHandled() {
        _state.update { it.copy(sentTo = null) }
    }

    companion object {
        /**
         * The repository comes from container() when the provider first builds this view model.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                RequestResetViewModel(container().authRepository)
            }
        }
    }
}
