/*
 * Loads units from the repository into a StateFlow that is Loading, Content (sorted by name) or
 * Error, and lets the screen add and delete units. load() runs once at construction in
 * viewModelScope, and again after each successful create or delete, replacing Content wholesale.
 * Form edits and submissions act only while the state is Content. On a failed create or delete,
 * only the busy flag is cleared and an error message is set.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.UnitsRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UnitPickerViewModel(private val repository: UnitsRepository) : ViewModel() {

    private val _state = MutableStateFlow<UnitPickerState>(UnitPickerState.Loading)
    val state: StateFlow<UnitPickerState> = _state

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // If a reload after a successful change fails, Error replaces the whole Content, including
        // any typed input.
        when (val result = repository.getUnits()) {
            is ApiResult.Success ->
                _state.value = UnitPickerState.Content(result.data.sortedBy { it.name })
            is ApiResult.Error ->
                _state.value = UnitPickerState.Error(result.error.toUserMessage())
        }
    }

    /**
     * Editing either field clears any error shown from validation or a failed request.
     */
    fun onNewNameChange(text: String) = updateContent { it.copy(newName = text, errorMessage = null) }
    fun onNewValueChange(text: String) = updateContent { it.copy(newValue = text, errorMessage = null) }

    fun addUnit() {
        val current = _state.value as? UnitPickerState.Content ?: return
        // For example, "2.5" becomes 2.5, while "" or "abc" gives null and shows the validation
        // message. A name of only spaces fails isBlank.
        val value = current.newValue.toDoubleOrNull()
        if (current.newName.isBlank() || value == null) {
            updateContent { it.copy(errorMessage = "Enter a name and a numeric value") }
            return
        }
        // The coroutine sends the captured name and value, so edits typed while submitting are not
        // sent.
        _state.value = current.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            // Success reloads the list, which builds a fresh Content and so clears the form fields
            // and isSubmitting.
            val result = repository.createUnit(current.newName.trim(), value)
            when (result) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun deleteUnit(id: String) {
        val current = _state.value as? UnitPickerState.Content ?: return
        // Only one id is held, so a second delete started before the first finishes overwrites it.
        _state.value = current.copy(deletingId = id)
        viewModelScope.launch {
            when (val result = repository.deleteUnit(id)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(deletingId = null, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    private fun updateContent(transform: (UnitPickerState.Content) -> UnitPickerState.Content) {
        // Does nothing in Loading or Error, so results that arrive after the state has left
        // Content are dropped.
        val current = _state.value as? UnitPickerState.Content ?: return
        _state.value = transform(current)
    }

    companion object {
        fun factory(): ViewModelProvider.Factory =
            viewModelFactory { initializer { UnitPickerViewModel(container().unitsRepository) } }
    }
}
