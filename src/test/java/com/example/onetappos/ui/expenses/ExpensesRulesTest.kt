/*
 * Checks the pure rules behind the expenses list, with no backend or UI: isThisMonth, and the
 * filtered and categories properties of ExpensesUiState.Content. Times come from the default
 * Calendar, so month boundaries follow local time.
 */
package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.EpochMillis
import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.data.model.Money
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class ExpensesRulesTest {
    /**
     * Returns now, optionally shifted by amount units of a Calendar field; e.g. at(Calendar.YEAR,
     * -1) is this moment a year ago.
     */
    private fun at(field: Int? = null, amount: Int = 0): EpochMillis =
        EpochMillis(Calendar.getInstance().apply { if (field != null) add(field, amount) }.timeInMillis)

    /**
     * Midnight on the first of the current month; one millisecond earlier already belongs to last
     * month.
     */
    private val startOfMonth = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun thisMonthIsTheCalendarMonthOfThisYear() {
        // A year ago falls in the same calendar month, yet it must not count, so the year matters
        // too.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(at(), EpochMillis(startOfMonth), EpochMillis(startOfMonth - 1), at(Calendar.MONTH, -1), at(Calendar.YEAR, -1)).map(::isThisMonth),
        )
    }

    @Test
    fun filtersCombineAndIgnoreCase() {
        val fuel = ExpenseCategoryDto("c-fuel", "Fuel")
        val rent = ExpenseCategoryDto("c-rent", "Rent")
        fun expense(id: String, category: ExpenseCategoryDto, invoice: String?, description: String?, createdAt: EpochMillis?) =
            ExpenseDto(id, category.id, invoice, "u-vendor", description, Money(100), createdAt, expenseCategory = category)
        // Four expenses over two categories: a and d are dated now, b is a year old, and c is
        // undated. categories lists each category once, in the order first seen.
        val content = ExpensesUiState.Content(
            expenses = listOf(
                expense("a", fuel, "INV-9", null, at()),
                expense("b", rent, null, "March rent", at(Calendar.YEAR, -1)),
                expense("c", fuel, null, "diesel", null),
                expense("d", rent, "R-2", null, at()),
            ),
            currency = "UGX", total = Money(400), thisMonth = Money(200), categoryCount = 2,
        )
        fun ids(c: ExpensesUiState.Content) = c.filtered.map { it.id }
        assertEquals(listOf(fuel, rent), content.categories)
        // A search of only spaces counts as empty and keeps every row.
        assertEquals(listOf("a", "b", "c", "d"), ids(content.copy(searchQuery = "  ")))
        // Category name, invoice id or description, whatever the case.
        assertEquals(listOf("a", "c"), ids(content.copy(searchQuery = "fUeL")))
        assertEquals(listOf("a"), ids(content.copy(searchQuery = "inv-9")))
        assertEquals(listOf("b"), ids(content.copy(searchQuery = "MARCH")))
        assertEquals(listOf("b", "d"), ids(content.copy(selectedCategoryId = "c-rent")))
        // A year-old expense and an undated one are not this month's.
        assertEquals(listOf("a", "d"), ids(content.copy(onlyThisMonth = true)))
        assertEquals(listOf("d"), ids(content.copy(onlyThisMonth = true, selectedCategoryId = "c-rent")))
        // Filters combine with AND. diesel matches only c, which is undated, so with onlyThisMonth
        // nothing is left.
        assertEquals(listOf<String>(), ids(content.copy(onlyThisMonth = true, searchQuery = "diesel")))
    }
}
