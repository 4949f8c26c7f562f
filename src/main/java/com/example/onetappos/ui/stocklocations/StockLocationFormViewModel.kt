/*
 * Backs a form that creates a new stock location or edits an existing one. The factory decodes an
 * optional location from JSON, and that location seeds the initial state and decides whether
 * submit calls update or create. The user list loads once at startup so an agent can be picked.
 * Each input handler replaces the state through updateState. submit validates the name, sends the
 * request, and then either emits a single Saved event or shows an error message.
 */
package com.example.onetappos.ui.stocklocations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.StockLocationsRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.data.model.CreateStockLocationRequest
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class StockLocationFormViewModel(
    private val repository: StockLocationsRepository,
    private val usersRepository: UsersRepository,
    private val existingLocation: StockLocationDto?,
) : ViewModel() {

    /**
     * A new location starts with an empty name, type "STORE" and no agent, and isEditing is false.
     */
    private val _state = MutableStateFlow(
        StockLocationFormUiState(
            isEditing = existingLocation != null,
            name = existingLocation?.name.orEmpty(),
            type = existingLocation?.type ?: "STORE",
            selectedAgent = existingLocation?.agent,
        )
    )

    val state: StateFlow<StockLocationFormUiState> = _state

    /**
     * The buffered channel holds Saved even when nothing is collecting yet. Because of
     * receiveAsFlow, each event reaches only one collector, and only once.
     */
    private val _events = Channel<StockLocationFormEvent>(Channel.BUFFERED)
    val events: Flow<StockLocationFormEvent> = _events.receiveAsFlow()

    init {
        // If loading users fails, the list keeps its initial value and no error is shown.
        viewModelScope.launch {
            (usersRepository.getAllUsers() as? ApiResult.Success)?.data?.let { users ->
                updateState { it.copy(users = users) }
            }
        }
    }

    private fun updateState(transform: (StockLocationFormUiState) -> StockLocationFormUiState) {
        _state.value = transform(_state.value)
    }

    fun onNameChange(text: String) {
        // Editing the name clears any earlier validation or save error.
        updateState { it.copy(name = text, errorMessage = null) }
    }

    fun onTypeChange(type: String) {
        updateState { it.copy(type = type) }
    }

    fun onAgentSelected(user: UserDto?) {
        updateState { it.copy(selectedAgent = user) }
    }

    fun submit() {
        // The request is built from this snapshot, so edits made while saving do not change what
        // gets sent.
        val snapshot = _state.value
        if (snapshot.name.isBlank()) {
            updateState { it.copy(errorMessage = "Enter a name") }
            return
        }
        // isSaving is reset only on error. On success it stays true while the Saved event is
        // handled.
        updateState { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            val request = CreateStockLocationRequest(
                name = snapshot.name.trim(),
                type = snapshot.type,
                // Only agent locations carry an agent.
                agentId = if (snapshot.type == "AGENT") snapshot.selectedAgent?.id else null,
            )
            // Copying to a local val lets the compiler smart-cast it to non-null for update.
            val editing = existingLocation
            val result = if (editing != null) {
                repository.update(editing.id, request)
            } else {
                repository.create(request)
            }
            when (result) {
                is ApiResult.Success -> _events.send(StockLocationFormEvent.Saved)
                is ApiResult.Error -> updateState { it.copy(isSaving = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets the JSON carry fields that StockLocationDto does not declare.
         */
        private val json: Json = Json { ignoreUnknownKeys = true }

        fun factory(existingLocationJson: String?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val appContainer = container()
                // A null argument leaves existing null, which puts the form in create mode.
                val existing = existingLocationJson?.let { json.decodeFromString<StockLocationDto>(it) }
                StockLocationFormViewModel(
                    repository = appContainer.stockLocationsRepository,
                    usersRepository = appContainer.usersRepository,
                    existingLocation = existing,
                )
            }
        }
    }
}
