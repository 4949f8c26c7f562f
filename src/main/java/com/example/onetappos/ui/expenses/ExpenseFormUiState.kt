/*
 * Holds an expense form's entered values as immutable data, with a flag for a running save and an
 * optional error message.
 */
package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.UserDto

/**
 * Only isEditing has no default, and the amount is kept as the raw typed text rather than a
 * number.
 */
data class ExpenseFormUiState(
  val isEditing: Boolean,
  val category: ExpenseCategoryDto? = null,
  val vendor: UserDto? = null,
  val invoiceId: String = "",
  val amountText: String = "",
  val description: String = "",
  val isSaving: Boolean = false,
  val errorMessage: String? = null
)
