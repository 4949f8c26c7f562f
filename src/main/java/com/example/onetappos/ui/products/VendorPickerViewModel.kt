/*
 * Keeps a sorted vendor list and an add-vendor form in one state flow that the screen observes.
 * Construction starts a load that sets either Content or Error. Add and delete set progress flags
 * on the current Content, call the repository in viewModelScope, and reload the whole list on
 * success. Later writes go through updateContent, so they are dropped unless the state is Content.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Lists vendors so one can be picked, and lets the user add or delete vendors. */
class VendorPickerViewModel(
    private val repository: UsersRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    /**
     * Stays Loading until the first load() finishes; only this private flow is written.
     */
    private val _state = MutableStateFlow<VendorPickerState>(VendorPickerState.Loading)
    val state: StateFlow<VendorPickerState> = _state

    init {
        viewModelScope.launch { load() }
    }

    /**
     * Replaces the whole state, so form text, errors and flags from an earlier Content are
     * discarded; vendors [Zed, Amy] show as [Amy, Zed].
     */
    private suspend fun load() {
        when (val result = repository.getVendors()) {
            is ApiResult.Success -> _state.value =
                VendorPickerState.Content(result.data.sortedBy { it.displayName })
            is ApiResult.Error -> _state.value = VendorPickerState.Error(result.error.toUserMessage())
        }
    }

    /**
     * Each edit clears errorMessage, so an old validation or server error disappears once the user
     * types.
     */
    fun onNewNameChange(text: String) = updateContent { it.copy(newName = text, errorMessage = null) }
    fun onNewEmailChange(text: String) = updateContent { it.copy(newEmail = text, errorMessage = null) }
    fun onNewPhoneChange(text: String) = updateContent { it.copy(newPhone = text, errorMessage = null) }

    /** Creates a new vendor, then reloads the picker list. */
    fun addVendor() {
        // In Loading or Error the call returns silently, with no message.
        val content = _state.value as? VendorPickerState.Content ?: return
        if (content.newName.isBlank()) {
            updateContent { it.copy(errorMessage = "Enter a vendor name") }
            return
        }
        // The fields below come from this snapshot, so text typed while submitting is not sent.
        _state.value = content.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            // The session is read at submit time, so a sign-out after the screen opened is caught
            // here.
            val organizationId = sessionRepository.currentOrNull()?.organizationId
            if (organizationId == null) {
                updateContent { it.copy(isSubmitting = false, errorMessage = "You're not signed in.") }
                return@launch
            }
            val name = content.newName.trim()
            val email = content.newEmail.trim()
            val phone = content.newPhone.trim()
            // Blank email and phone are sent as null by the repository.
            when (val result = repository.createVendor(
                name = name,
                email = email,
                phone = phone.ifBlank { null },
                organizationId = organizationId,
            )) {
                is ApiResult.Success -> load() // Re-runs load() which already sets the new Content state.
                is ApiResult.Error -> updateContent {
                    // The typed fields stay in place so the user can retry.
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    /** Deletes a vendor's user account, then reloads the picker list. */
    fun deleteVendor(id: String) {
        val content = _state.value as? VendorPickerState.Content ?: return
        // Only one id is held; a second delete before the first ends replaces it.
        _state.value = content.copy(deletingId = id)
        viewModelScope.launch {
            when (val result = repository.deleteUser(id)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(deletingId = null, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    private fun updateContent(transform: (VendorPickerState.Content) -> VendorPickerState.Content) {
        val current = _state.value as? VendorPickerState.Content ?: return
        _state.value = transform(current)
    }

    companion object {
        /**
         * Takes both repositories from the app container.
         */
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = container()
                VendorPickerViewModel(
                    repository = c.usersRepository,
                    sessionRepository = c.sessionRepository,
                )
            }
        }
    }
}
