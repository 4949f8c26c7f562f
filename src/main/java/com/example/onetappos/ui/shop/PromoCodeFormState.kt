/*
 * Holds promo code form input, plus saving and error flags for the form.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.PromoCodeType

/**
 * Numeric inputs stay as String text, so defaults are empty strings rather than zero, with type
 * PERCENTAGE and isActive true.
 */
data class PromoCodeFormState(
    val editingId: String? = null,
    val code: String = "",
    val type: PromoCodeType = PromoCodeType.PERCENTAGE,
    val valueText: String = "",
    val minOrderAmountText: String = "",
    val maxRedemptionsText: String = "",
    val maxRedemptionsPerCustomerText: String = "",
    val description: String = "",
    val isActive: Boolean = true,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
)
