/*
 * Turns the stored session into the app's top-level routing state, which the UI reads from a
 * single StateFlow. Each session emission is mapped to LoggedIn with its role or to LoggedOut, and
 * the factory builds the ViewModel with the repository taken from container().
 */
package com.example.onetappos.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.SessionRepository
import com.example.onetappos.di.container

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Maps the session from [SessionRepository] to a [RootState]. Shared eagerly,
 * starting with [RootState.Loading] until the first session value arrives.
 */
class RootViewModel(sessionRepository: SessionRepository) : ViewModel() {

    /**
     * A non-null session yields LoggedIn carrying that session's role, and a null session yields
     * LoggedOut, so Loading is only ever the initial value before the repository emits.
     */
    val state: StateFlow<RootState> = sessionRepository.session
        .map { session ->
            if (session != null) RootState.LoggedIn(session.role) else RootState.LoggedOut
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RootState.Loading)

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // The repository is fetched from container() when the factory creates the
                // instance, not when the companion is loaded.
                RootViewModel(container().sessionRepository)
            }
        }
    }
}
