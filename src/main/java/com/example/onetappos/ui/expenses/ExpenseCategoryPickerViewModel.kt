/*
 * Holds the category picker's screen state in one StateFlow and drives it from repository calls.
 * Creation launches a load that reads the signed-in organization, fetches its categories and
 * publishes Content or Error. Adding and deleting only start from Content: each marks it busy,
 * calls the repository, then reloads the whole list on success or writes the error message back
 * into Content on failure. updateContent is the shared gate that changes state only while it is
 * Content.
 */
package com.example.onetappos.ui.expenses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ExpensesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads the organization's expense categories sorted by name and allows
 * quick-add and delete.
 */
class ExpenseCategoryPickerViewModel(
    private val repository: ExpensesRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ExpenseCategoryPickerState>(
        ExpenseCategoryPickerState.Loading,
    )
    val state: StateFlow<ExpenseCategoryPickerState> = _state

    init {
        // Runs once per ViewModel; no code here retries after an Error.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val orgId = sessionRepository.currentOrNull()?.organizationId
        if (orgId == null) {
            _state.value = ExpenseCategoryPickerState.Error("You're not signed in.")
            return
        }
        when (val res = repository.getCategories(orgId)) {
            is ApiResult.Success -> {
                // Content is built from categories alone, so after a successful add or delete,
                // newName, isSubmitting, deletingId and errorMessage return to their defaults. The
                // sort uses plain String order, which is case-sensitive, so "apple" sorts after
                // "Zoo".
                _state.value = ExpenseCategoryPickerState.Content(
                    categories = res.data.sortedBy { it.name },
                )
            }
            is ApiResult.Error -> _state.value =
                ExpenseCategoryPickerState.Error(res.error.toUserMessage())
        }
    }

    /**
     * Typing clears any earlier add or delete error.
     */
    fun onNewNameChange(text: String) = updateContent { it.copy(newName = text, errorMessage = null) }

    fun addCategory() {
        val cur = _state.value as? ExpenseCategoryPickerState.Content ?: return
        if (cur.newName.isBlank()) return
        // The busy flag is set before the coroutine starts.
        _state.value = cur.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            val orgId = sessionRepository.currentOrNull()?.organizationId ?: run {
                updateContent { it.copy(isSubmitting = false, errorMessage = "You're not signed in.") }
                return@launch
            }
            // Uses the name captured before launch, trimmed, so "  Fuel " is sent as "Fuel".
            when (val res = repository.createCategory(cur.newName.trim(), orgId)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(isSubmitting = false, errorMessage = res.error.toUserMessage())
                }
            }
        }
    }

    fun deleteCategory(id: String) {
        val cur = _state.value as? ExpenseCategoryPickerState.Content ?: return
        // Marks the row being deleted; a second delete overwrites it.
        _state.value = cur.copy(deletingId = id)
        viewModelScope.launch {
            when (val res = repository.deleteCategory(id)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(deletingId = null, errorMessage = res.error.toUserMessage())
                }
            }
        }
    }

    private fun updateContent(transform: (ExpenseCategoryPickerState.Content) -> ExpenseCategoryPickerState.Content) {
        // Drops updates if the state has left Content, for example after a load turned it into
        // Error.
        val cur = _state.value as? ExpenseCategoryPickerState.Content ?: return
        _state.value = transform(cur)
    }

    companion object {
        fun factory(): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    val c = container()
                    ExpenseCategoryPickerViewModel(
                        repository = c.expensesRepository,
                        sessionRepository = c.sessionRepository,
                    )
                }
            }
    }
}
