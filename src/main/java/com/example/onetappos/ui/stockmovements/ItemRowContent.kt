package com.example.onetappos.ui.stockmovements

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one line-item row and keeps its four handlers across recompositions while the callbacks
 * and item stay the same.
 */
private class ItemRowContent(
    private val items: List<MovementLineItem>,
    private val state: StockMovementFormUiState,
    private val onProductSelected: (String, String) -> Unit,
    private val onQuantityChange: (String, String) -> Unit,
    private val onVariantQuantityChange: (String, String, String) -> Unit,
    private val onRemoveLineItem: (String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record which of the lambda's parameters changed since the last composition.
        var dirty = changed
        // Bits 0x6 clear means the caller did not say whether scope changed, so ask the composer:
        // 0x4 means changed, 0x2 means same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The same check for index, in bits 0x30: 0x20 means changed, 0x10 means same.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Equal to 0x92 only when scope and index are both reported unchanged; the composer may
        // then skip the body.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0b1)) {
            if (isTraceInProgress()) {
                // Tracing start and end are both guarded by the same check, so they stay paired.
                traceEventStart(802480018, dirty, -1, "androidx" +
                        ".compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = items[index]
            run {
                composer.startReplaceGroup(-173867448)
                sourceInformation(
                    composer, "CN(item)*214@9182L55" +
                            ",215@9282L44,216@9378L73,217@9488L30,210@8991L550:StockM" +
                            "ovementFormScreen.kt#2vsp34"
                )
                // Throws ClassCastException if state is not Content.
                val content = state as StockMovementFormUiState.Content
                // Removal is enabled only while the form holds more than one line.
                val isRemoveEnabled = content.items.size > 1
                // The four remember blocks use slots in a fixed order, so reordering them or
                // making one conditional would hand back the wrong stored handler.
                sourceInformationMarkerStart(
                    composer, -1668170996, "CC(remember):StockMovementFormScreen.kt#9igjgp"
                )
                val onProductSelected = run {
                    val callbackChanged = composer.changed(this@ItemRowContent.onProductSelected)
                    val itemChanged = composer.changedInstance(item)
                    val tmp = composer.rememberedValue()
                    // The non-short-circuit or runs both changed() calls so each records its slot.
                    // A new handler is built on first use (Composer.Empty) or on any change;
                    // otherwise the stored one is reused, so LineItemRow gets a stable lambda.
                    if (callbackChanged or itemChanged || tmp === Composer.Empty) {
                        ProductSelectedHandler(
                            onProductSelected = this@ItemRowContent.onProductSelected,
                            item = item
                        ).also { composer.updateRememberedValue(it) }
                    } else {
                        tmp
                    }
                } as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(
                    composer, -1668167807, "CC(remember):StockMovementFormScreen.kt#9igjgp"
                )
                val onQuantityChange = run {
                    val callbackChanged = composer.changed(this@ItemRowContent.onQuantityChange)
                    val itemChanged = composer.changedInstance(item)
                    val tmp: Any? = composer.rememberedValue()
                    if (callbackChanged or itemChanged || tmp === Composer.Empty) {
                        val newHandler = QuantityChangeHandler(
                            this@ItemRowContent.onQuantityChange,
                            item
                        )
                        composer.updateRememberedValue(newHandler)
                        newHandler
                    } else {
                        tmp
                    }
                } as (String) -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(
                    composer, -1668164706, "CC(remember):StockMovementFormScreen.kt#9igjgp"
                )
                val onVariantQuantityChange = run {
                    val callbackChanged = composer.changed(this@ItemRowContent.onVariantQuantityChange)
                    val itemChanged = composer.changedInstance(item)
                    val tmp: Any? = composer.rememberedValue()
                    if (callbackChanged or itemChanged || tmp === Composer.Empty) {
                        val newHandler = VariantQuantityChangeHandler(
                            this@ItemRowContent.onVariantQuantityChange,
                            item
                        )
                        composer.updateRememberedValue(newHandler)
                        newHandler
                    } else {
                        tmp
                    }
                } as (String, String) -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(
                    composer, -1668161229, "CC(remember):StockMovementFormScreen.kt#9igjgp"
                )
                val onRemove = run {
                    val callbackChanged = composer.changed(this@ItemRowContent.onRemoveLineItem)
                    val itemChanged = composer.changedInstance(item)
                    val tmp: Any? = composer.rememberedValue()
                    if (callbackChanged or itemChanged || tmp === Composer.Empty) {
                        val newHandler = RemoveLineItemHandler(
                            this@ItemRowContent.onRemoveLineItem,
                            item
                        )
                        composer.updateRememberedValue(newHandler)
                        newHandler
                    } else {
                        tmp
                    }
                } as () -> Unit
                sourceInformationMarkerEnd(composer)
                // $changed: (dirty and 0xe) is at most 0xe, and shifting right by 3 gives at most
                // 1, so masking with 0xe always yields 0 and LineItemRow checks every argument
                // itself.
                LineItemRow(
                    item = item,
                    state = content,
                    isRemoveEnabled = isRemoveEnabled,
                    onProductSelected = onProductSelected,
                    onQuantityChange = onQuantityChange,
                    onVariantQuantityChange = onVariantQuantityChange,
                    onRemove = onRemove,
                    composer = composer,
                    `$changed` = (dirty and 0xe) shr 0x3 and 0xe
                )
                // Closes the group opened by startReplaceGroup.
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the row drawn last time is kept.
            composer.skipToGroupEnd()
        }
    }
}
