package com.example.onetappos.ui.expenses

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.ui.common.DeleteIconButton

/**
 * A category row in the picker: tapping the name picks it, the bin deletes it.
 */
@Composable
fun ExpenseCategoryItem(
    cat: ExpenseCategoryDto,
    onSelected: (ExpenseCategoryDto) -> Unit,
    state: ExpenseCategoryPickerState.Content,
    viewModel: ExpenseCategoryPickerViewModel,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onSelected(cat) }, modifier = Modifier.weight(1f)) {
            Text(cat.name, modifier = Modifier.fillMaxWidth())
        }
        if (state.deletingId == cat.id) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            DeleteIconButton(
                onClick = { viewModel.deleteCategory(cat.id) },
                contentDescription = "Delete ${cat.name}",
                enabled = state.deletingId == null,
            )
        }
    }
}
