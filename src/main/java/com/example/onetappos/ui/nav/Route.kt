/*
 * Defines every navigation destination as one sealed set of serializable values. Screens without
 * arguments are data objects, and screens with arguments are data classes whose fields are all
 * strings. Richer data travels as JSON text in fields such as existingProductJson, locationJson
 * and receiptArgsJson.
 */
package com.example.onetappos.ui.nav

import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, a when over Route can be exhaustive, so adding a destination
 * shows up at every such match.
 */
sealed interface Route {
    @Serializable data object Splash : Route
    @Serializable data object Login : Route
    @Serializable data object RequestReset : Route
    @Serializable data class VerifyOtp(val email: String) : Route
    @Serializable data class NewPassword(
        val email: String,
        val passwordUpdateToken: String
    ) : Route
    @Serializable data object Home : Route
    @Serializable data object Dashboard : Route
    @Serializable data object More : Route
    /**
     * The JSON field defaults to null, so ProductForm() builds a valid route without any product
     * data.
     */
    @Serializable data class ProductForm(
        val existingProductJson: String? = null
    ) : Route
    @Serializable data class Barcode(
        val productId: String,
        val productName: String
    ) : Route
    @Serializable data object Staff : Route
    @Serializable data object Shop : Route
    @Serializable data object Settings : Route
    @Serializable data object Products : Route
    @Serializable data object StockLocations : Route
    @Serializable data object StockMovements : Route
    @Serializable data object StockMovementForm : Route
    @Serializable data object Expenses : Route
    @Serializable data object Wallet : Route
    @Serializable data object SalesHistory : Route
    @Serializable data object CustomerBalances : Route
    @Serializable data class CustomerDetail(val customerId: String) : Route
    /**
     * The location is passed both as separate id and name strings and as a full JSON string, so
     * these values must be kept consistent when the route is built.
     */
    @Serializable data class StockLocationDetail(
        val locationId: String,
        val locationName: String,
        val locationJson: String
    ) : Route
    @Serializable data class ProductDetail(val productId: String) : Route
    @Serializable data class StaffForm(val existingStaffJson: String? = null) : Route
    @Serializable data class Receipt(val receiptArgsJson: String) : Route
}
