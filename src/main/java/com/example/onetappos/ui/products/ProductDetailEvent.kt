/*
 * Defines one-off events from the product detail screen, and its only event reports that the
 * product was deleted.
 */
package com.example.onetappos.ui.products

sealed interface ProductDetailEvent {
    data object ProductDeleted : ProductDetailEvent
}
