package com.example.onetappos.ui.receipt

import com.example.onetappos.data.model.Money
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.formatDateTime
import com.example.onetappos.ui.nav.ReceiptArgs

import java.io.ByteArrayOutputStream

// Characters per printed line.
private const val LINE_WIDTH = 32

private val ESC_INIT = byteArrayOf(0x1B, 0x40)                 // ESC @  — initialize printer
private fun escAlign(mode: Int) = byteArrayOf(0x1B, 0x61, mode.toByte()) // ESC a n — 0 left, 1 center, 2 right
private fun escBold(on: Boolean) = byteArrayOf(0x1B, 0x45, if (on) 1 else 0) // ESC E n — bold off/on
private val FEED_AND_CUT = byteArrayOf(
    0x1B, 0x64, 0x03,                 // ESC d 3 — feed 3 lines
    0x1D, 0x56, 0x00,                 // GS V 0 — full cut
)

/** Builds an ESC/POS byte payload for a thermal receipt printer. Pure — no Android APIs. */
fun buildEscPosReceipt(args: ReceiptArgs): ByteArray {
    val out = ByteArrayOutputStream()

    fun write(bytes: ByteArray) = out.write(bytes)
    // Each call ends the text with a line feed. Characters outside ASCII are replaced, usually
    // with '?', rather than throwing.
    fun line(text: String = "") = out.write((text + "\n").toByteArray(Charsets.US_ASCII))

    // ESC @ clears bold, alignment and other state left over from an earlier job.
    write(ESC_INIT)

    // Header — centered, organization name bold.
    write(escAlign(1))                // center
    write(escBold(true))
    line(args.organizationName)
    // Bold stays on until turned off, so it is reset right after the name.
    write(escBold(false))
    line(formatDateTime(args.createdAtMillis))
    // Alignment also stays set, so switch back to left before the line items.
    write(escAlign(0))                // left

    line("-".repeat(LINE_WIDTH))

    // Line items — name on its own line, quantity/price breakdown beneath.
    args.items.forEach { item ->
        line(item.name.take(LINE_WIDTH))
        val detail = "  ${item.quantity} x ${Money(item.unitPrice).format(args.currency)}"
        val total = Money(item.subtotal).format(args.currency)
        line(twoColumn(detail, total))
    }

    line("-".repeat(LINE_WIDTH))

    // Summary.
    write(escBold(true))
    line(twoColumn("Total", Money(args.totalAmount).format(args.currency)))
    write(escBold(false))
    line(twoColumn("Amount received", Money(args.amountReceived).format(args.currency)))
    line(twoColumn("Change", Money(args.change).format(args.currency)))

    line("-".repeat(LINE_WIDTH))

    // Footer — centered thank-you note.
    write(escAlign(1))
    line("Thank you for your business!")

    // Feed three lines before the cut so the footer is not cut through.
    write(FEED_AND_CUT)

    return out.toByteArray()
}

/** Left-aligned [left] text, right-aligned [right] text, separated by spaces to fill [LINE_WIDTH]. */
private fun twoColumn(left: String, right: String): String {
    // For example, left "Total" (5) and right 7 chars give a gap of 32-5-7 = 20. If the text is
    // too long, the gap stays at 1 and the line runs past 32 and wraps.
    val gap = (LINE_WIDTH - left.length - right.length).coerceAtLeast(1)
    return left + " ".repeat(gap) + right
}
