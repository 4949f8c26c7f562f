/*
 * For every MovementType, checks which location pickers StockMovementFormUiState.Content shows,
 * which locations each picker offers, and whether it asks for a reason. Each type is reduced to
 * one "from | to | reason" string, so the whole table is compared in a single assertEquals.
 */
package com.example.onetappos.ui.stockmovements

import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.StockLocationDto
import org.junit.Assert.assertEquals
import org.junit.Test

class StockMovementFormUiStateTest {
    @Test
    fun eachTypeShowsTheLocationsAndFieldsItNeeds() {
        // The OTHER location is offered by no type, so only STORE and AGENT locations ever appear
        // as options.
        val locations = listOf(StockLocationDto("s", "Store", "STORE"), StockLocationDto("a", "Agent", "AGENT"), StockLocationDto("x", "Odd", "OTHER"))
        // From options | To options | reason; "-" where the field is hidden.
        val seen = MovementType.entries.associateWith { type ->
            val c = StockMovementFormUiState.Content(type = type, locations = locations)
            listOf(
                if (c.shouldShowFrom) c.fromLocationOptions.joinToString { it.name } else "-",
                if (c.shouldShowTo) c.toLocationOptions.joinToString { it.name } else "-",
                if (c.shouldShowReason) "reason" else "-",
            ).joinToString(" | ")
        }
        // Production only fills a store and a sale only empties an agent. Issue moves stock from a
        // store to an agent and return moves it back, while an adjustment may touch either kind.
        val expected = mapOf(
            MovementType.PRODUCTION to "- | Store | -",
            MovementType.ISSUE to "Store | Agent | -",
            MovementType.SALE to "Agent | - | -",
            MovementType.RETURN to "Agent | Store | -",
            MovementType.ADJUSTMENT to "Store, Agent | Store, Agent | reason",
        )
        assertEquals(expected, seen)
    }
}
