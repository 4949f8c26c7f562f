package com.example.onetappos.ui.products

import com.example.onetappos.data.model.CategoryDto

sealed interface CategoryPickerState {
    data object Loading : CategoryPickerState

    /**
     * Loaded list with form state; errorMessage here keeps categories available, while Error
     * carries no list.
     */
    data class Content(
        val categories: List<CategoryDto>,
        val newName: String = "",
        val isSubmitting: Boolean = false,
        val deletingId: String? = null,
        val errorMessage: String? = null,
    ) : CategoryPickerState

    data class Error(val message: String) : CategoryPickerState
}
