/*
 * Holds the More screen's state by mirroring the session stream into a StateFlow, turning the
 * organization's show switches into a set of OrgNavFlag values, and passing logout to the auth
 * repository. The org fetch and logout both run in viewModelScope, so clearing the ViewModel
 * cancels them.
 */
package com.example.onetappos.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.AuthRepository
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.OrganizationDto
import com.example.onetappos.data.model.Session
import com.example.onetappos.di.container
import com.example.onetappos.ui.nav.OrgNavFlag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the "More" tab. Exposes the session, the organization's navigation
 * flags, and handles logout via [AuthRepository.logout].
 */
class MoreViewModel(
    sessionRepository: SessionRepository,
    private val organizationRepository: OrganizationRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Eagerly starts collecting at once, so this reads null only until the repository's flow first
     * emits.
     */
    val session: StateFlow<Session?> = sessionRepository.session
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Feature flags read from the current organization; kept unchanged when the fetch fails.
    private val _orgFlags = MutableStateFlow<Set<OrgNavFlag>>(emptySet())
    val orgFlags: StateFlow<Set<OrgNavFlag>> = _orgFlags

    init {
        // The first fetch starts as soon as the ViewModel is built, so callers need only call
        // refreshOrgFlags to re-fetch later.
        refreshOrgFlags()
    }

    fun refreshOrgFlags() {
        viewModelScope.launch {
            // The safe cast turns every non-Success result into null, so a failed fetch is dropped
            // without notice here.
            val org = (organizationRepository.getMyOrganization() as? ApiResult.Success)?.data
            if (org != null) _orgFlags.value = toOrgNavFlags(org)
        }
    }

    /**
     * Each switch maps to one flag, e.g. an organization with only showExpenses and
     * showStockLocations true gives {STOCK_LOCATIONS, EXPENSES}.
     */
    private fun toOrgNavFlags(org: OrganizationDto): Set<OrgNavFlag> = buildSet {
        if (org.showStockMovements) add(OrgNavFlag.STOCK_MOVEMENTS)
        if (org.showStockLocations) add(OrgNavFlag.STOCK_LOCATIONS)
        if (org.showExpenses) add(OrgNavFlag.EXPENSES)
        if (org.showCustomerBalances) add(OrgNavFlag.CUSTOMER_BALANCES)
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
        }
    }

    companion object {
        /**
         * The repositories come from the app container at creation time, which keeps the
         * constructor free of container lookups.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                MoreViewModel(
                    container.sessionRepository,
                    container.organizationRepository,
                    container.authRepository,
                )
            }
        }
    }
}
