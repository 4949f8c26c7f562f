/*
 * Holds the state of a category picker screen and changes it in response to user actions. It
 * fetches categories from CategoriesRepository when created and exposes them, sorted by name, as a
 * StateFlow that starts as Loading. Adding or deleting a category calls the repository, and on
 * success it reloads the whole list instead of editing it in place. On failure, the current
 * Content is kept and its errorMessage is set. Every change requires the state to be Content, so
 * nothing happens while the state is Loading or Error.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CategoriesRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CategoryPickerViewModel(
    private val repository: CategoriesRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<CategoryPickerState>(CategoryPickerState.Loading)
    val state: StateFlow<CategoryPickerState> = _state

    init {
        // The state stays Loading until this first fetch returns.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // Success rebuilds Content from categories alone, so newName, isSubmitting and deletingId fall
        // back to their defaults after every add or delete. Failure replaces the state with Error,
        // and add and delete then do nothing.
        when (val result = repository.getCategories()) {
            is ApiResult.Success -> _state.value = CategoryPickerState.Content(
                categories = result.data.sortedBy { it.name },
            )
            is ApiResult.Error -> _state.value = CategoryPickerState.Error(result.error.toUserMessage())
        }
    }

    fun onNewNameChange(text: String) = updateContent { it.copy(newName = text, errorMessage = null) }

    fun addCategory() {
        val current = _state.value as? CategoryPickerState.Content ?: return
        // A blank name such as "  " is ignored and shows no error message, while any other name is
        // sent trimmed.
        if (current.newName.isBlank()) return
        _state.value = current.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            // current was read before the launch, so changes to newName made while this request
            // runs are not sent.
            when (val result = repository.createCategory(current.newName.trim())) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun deleteCategory(id: String) {
        val current = _state.value as? CategoryPickerState.Content ?: return
        // Only one id is tracked, so starting a second delete replaces the first id.
        _state.value = current.copy(deletingId = id)
        viewModelScope.launch {
            when (val result = repository.deleteCategory(id)) {
                is ApiResult.Success -> load()
                is ApiResult.Error -> updateContent {
                    // The category stays in the list, and only the in-progress marker and the
                    // message change.
                    it.copy(deletingId = null, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    /**
     * The transform is applied only to Content, so a call made during Loading or Error does
     * nothing.
     */
    private fun updateContent(transform: (CategoryPickerState.Content) -> CategoryPickerState.Content) {
        val current = _state.value as? CategoryPickerState.Content ?: return
        _state.value = transform(current)
    }

    companion object {
        fun factory(): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The repository comes from the app container, so callers need only this factory
                // to obtain the ViewModel.
                CategoryPickerViewModel(container().categoriesRepository)
            }
        }
    }
}
