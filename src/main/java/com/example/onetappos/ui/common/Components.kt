package com.example.onetappos.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Bottom padding for a list under a FloatingActionButton, so the last row stays clear of it. */
val fabListContentPadding = PaddingValues(top = 8.dp, bottom = 88.dp)

/** A clickable card. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(onClick = onClick, modifier = modifier, content = content)
}

@Composable
fun DeleteIconButton(onClick: () -> Unit, contentDescription: String, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(Icons.Default.Delete, contentDescription = contentDescription, tint = MaterialTheme.colorScheme.error)
    }
}
