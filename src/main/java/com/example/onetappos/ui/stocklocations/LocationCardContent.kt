/*
 * Renders one stock location as a card row: a type icon, a text column with name, type, stock
 * count and optional agent, then a trailing chevron. The location is fixed at construction;
 * Content() emits Compose UI, so it must be called from a composable.
 */
package com.example.onetappos.ui.stocklocations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.onetappos.data.model.StockLocationDto

internal class LocationCardContent(
    private val location: StockLocationDto
) {

    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 36dp box keeps text columns aligned across cards whatever icon is chosen.
            Box(
                modifier = Modifier.size(36.dp),
                contentAlignment = Alignment.Center
            ) {
                // Only the exact string "AGENT" selects the shipping icon; any other value,
                // including other casing, gets the store icon.
                val imageVector = if (location.type == "AGENT") {
                    Icons.Filled.LocalShipping
                } else {
                    Icons.Filled.Store
                }
                Icon(
                    imageVector = imageVector,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the text column all leftover width, pushing the chevron to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = location.name,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A null stock total prints as 0, e.g. "<type> · 0 items".
                Text(
                    text = "${location.type} · ${location.totalStockQuantity ?: 0} items",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The agent line appears only when an agent is set; otherwise two text lines show.
                location.agent?.let {
                    Text(
                        text = "Agent: ${it.displayName}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Null content descriptions leave both icons out of accessibility announcements.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
