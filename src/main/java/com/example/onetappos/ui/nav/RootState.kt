package com.example.onetappos.ui.nav

import com.example.onetappos.data.model.Role

/**
 * Top-level routing state: still loading the saved session, logged in
 * with a role, or logged out.
 */
sealed interface RootState {
    /**
     * Only the initial value, shown until the session flow first emits.
     */
    data object Loading : RootState
    data object LoggedOut : RootState
    data class LoggedIn(val role: Role) : RootState
}
