/*
 * Runs a form that creates a new staff member or edits an existing one. The UI writes each field
 * edit into one state flow. submit checks a snapshot of that state, reads the signed-in
 * organization, and then calls update when an existing user was supplied or create otherwise.
 * Success is sent once through an event channel, while failures stay in the state as an error
 * message. The factory decodes an optional JSON user, which turns on editing mode and fills in the
 * fields.
 */
package com.example.onetappos.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.data.model.CreateStaffRequest
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.model.apiValue
import com.example.onetappos.data.model.roleFromApiValue
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class StaffFormViewModel(
    private val repository: UsersRepository,
    private val sessionRepository: SessionRepository,
    private val existingStaff: UserDto?,
) : ViewModel() {

    /**
     * With no existing staff, every text field starts empty and role starts null, so submit asks
     * for a role before it can save.
     */
    private val _state = MutableStateFlow(
        StaffFormUiState(
            isEditing = existingStaff != null,
            firstName = existingStaff?.firstName.orEmpty(),
            lastName = existingStaff?.lastName.orEmpty(),
            email = existingStaff?.email.orEmpty(),
            phone = existingStaff?.phone.orEmpty(),
            role = existingStaff?.role?.let(::roleFromApiValue),
        ),
    )
    val state: StateFlow<StaffFormUiState> = _state

    /**
     * Each event reaches one collector and is not replayed the way state is, so Saved is handled
     * once. The buffer lets send return without waiting for a collector until the buffer is full.
     */
    private val _events = Channel<StaffFormEvent>(Channel.BUFFERED)
    val events: Flow<StaffFormEvent> = _events.receiveAsFlow()

    /**
     * Replaces the whole state with the transformed copy, so each change emits one new value to
     * collectors.
     */
    private fun updateState(transform: (StaffFormUiState) -> StaffFormUiState) {
        _state.value = transform(_state.value)
    }

    // Editing a field clears any previously shown error.
    fun onFirstNameChange(text: String) = updateState { it.copy(firstName = text, errorMessage = null) }

    fun onLastNameChange(text: String) = updateState { it.copy(lastName = text, errorMessage = null) }

    fun onEmailChange(text: String) = updateState { it.copy(email = text, errorMessage = null) }

    fun onPhoneChange(text: String) = updateState { it.copy(phone = text, errorMessage = null) }

    fun onRoleChange(role: Role) = updateState { it.copy(role = role, errorMessage = null) }

    fun submit() {
        // The request is built from this snapshot, so edits made while the save runs do not change
        // what is sent.
        val snapshot = _state.value
        // Fields holding only whitespace count as blank; for example, "  " is rejected here, and
        // accepted values are trimmed later.
        if (
            snapshot.firstName.isBlank() ||
            snapshot.lastName.isBlank() ||
            snapshot.email.isBlank() ||
            snapshot.phone.isBlank()
        ) {
            updateState { it.copy(errorMessage = "Fill in all fields") }
            return
        }
        val role = snapshot.role
        if (role == null) {
            updateState { it.copy(errorMessage = "Select a role") }
            return
        }
        // isSaving is set before the coroutine starts, so the UI shows saving before the network
        // call begins.
        updateState { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            val organizationId = sessionRepository.currentOrNull()?.organizationId
            if (organizationId == null) {
                updateState { it.copy(isSaving = false, errorMessage = "You're not signed in.") }
                return@launch
            }
            val request = CreateStaffRequest(
                firstName = snapshot.firstName.trim(),
                lastName = snapshot.lastName.trim(),
                email = snapshot.email.trim(),
                phone = snapshot.phone.trim(),
                role = role.apiValue,
                organizationId = organizationId,
            )
            // When editing a user with id "u1", this calls updateStaff("u1", request); with no
            // existing staff it calls createStaff.
            val result = existingStaff?.let { repository.updateStaff(it.id, request) }
                ?: repository.createStaff(request)
            // Success sends Saved and leaves isSaving true; an error clears isSaving and shows the
            // mapped message.
            when (result) {
                is ApiResult.Success -> _events.send(StaffFormEvent.Saved)
                is ApiResult.Error -> updateState { it.copy(isSaving = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    companion object {
        /**
         * Extra keys in the passed user JSON are ignored instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A null argument opens a blank new-staff form; malformed JSON throws when the view model
         * is created.
         */
        fun factory(existingStaffJson: String?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val appContainer = container()
                StaffFormViewModel(
                    repository = appContainer.usersRepository,
                    sessionRepository = appContainer.sessionRepository,
                    existingStaff = existingStaffJson?.let { json.decodeFromString<UserDto>(it) },
                )
            }
        }
    }
}
