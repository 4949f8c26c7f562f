package com.example.onetappos.ui.products

import com.example.onetappos.data.model.UnitMeasureDto

/**
 * State of the unit-of-measure picker sheet, including the form for adding
 * new units and the unit currently being deleted.
 */
sealed interface UnitPickerState {
    data object Loading : UnitPickerState

    /**
     * Unlike Error, errorMessage is carried alongside the loaded units, so a message can show
     * without dropping the list.
     */
    data class Content(
        val units: List<UnitMeasureDto>,
        val newName: String = "",
        val newValue: String = "",
        val isSubmitting: Boolean = false,
        val deletingId: String? = null,
        val errorMessage: String? = null,
    ) : UnitPickerState

    data class Error(val message: String) : UnitPickerState
}
