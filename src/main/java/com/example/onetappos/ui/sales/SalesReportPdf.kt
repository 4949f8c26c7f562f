package com.example.onetappos.ui.sales

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.SaleDto
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.formatDate
import com.example.onetappos.ui.common.pluralize
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

/*
 * Builds and shares a sales report PDF for in-store [SaleDto] rows.
 */
// A4 in points (1pt = 1/72in). 595x842 is the standard portrait page.
private const val PAGE_WIDTH = 595
private const val PAGE_HEIGHT = 842
private const val MARGIN = 40f

/** Sales whose creation date falls on the same calendar day as [dayMillis] (local time). */
fun salesOnDay(sales: List<SaleDto>, dayMillis: Long): List<SaleDto> {
    // Comparing YEAR and DAY_OF_YEAR together in the default time zone matches one local calendar
    // day, so the same day in another year does not match.
    val target = Calendar.getInstance().apply { timeInMillis = dayMillis }
    return sales.filter { sale ->
        val created = sale.createdAt ?: return@filter false
        val c = Calendar.getInstance().apply { timeInMillis = created.millis }
        c.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
    }
}

/**
 * Writes a tabular sales report PDF for [sales] and returns the saved file (under the cache
 * `reports/` dir). Renders a header, a column table and a totals summary, paginating as needed.
 *
 * @param reportLabel human-readable label shown under the title.
 * @param filePrefix filename prefix; a timestamp and `.pdf` are appended.
 */
fun buildSalesReportPdf(
    context: Context,
    sales: List<SaleDto>,
    currency: String,
    reportLabel: String,
    filePrefix: String,
): File {
    val pdf = PdfDocument()

    // Drawing primitives reused across pages.
    val titlePaint = Paint().apply { textSize = 20f; isFakeBoldText = true; textAlign = Paint.Align.CENTER }
    val subtitlePaint = Paint().apply { textSize = 11f; color = Color.DKGRAY; textAlign = Paint.Align.CENTER }
    val headerPaint = Paint().apply { textSize = 10f; isFakeBoldText = true }
    val rowPaint = Paint().apply { textSize = 10f }
    val totalPaint = Paint().apply { textSize = 12f; isFakeBoldText = true }
    val linePaint = Paint().apply { strokeWidth = 1f; color = Color.LTGRAY }

    // Column x positions.
    val colDate = MARGIN
    val colItems = MARGIN + 140f
    val colAmount = MARGIN + 260f
    val colPayment = MARGIN + 400f

    var pageNumber = 1
    var page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
    var canvas = page.canvas
    var y = 60f

    // The current page is finished before the next one starts, because PdfDocument allows only one
    // open page. The y position resets to the same top offset as the first page.
    fun startNextPage() {
        pdf.finishPage(page)
        pageNumber += 1
        page = pdf.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
        canvas = page.canvas
        y = 60f
    }

    // Header block.
    canvas.drawText("Sales Report", PAGE_WIDTH / 2f, y, titlePaint); y += 20f
    canvas.drawText(reportLabel, PAGE_WIDTH / 2f, y, subtitlePaint); y += 16f
    canvas.drawText(
        "Generated on ${formatDate(System.currentTimeMillis())}",
        PAGE_WIDTH / 2f, y, subtitlePaint
    ); y += 30f

    // Table header.
    canvas.drawText("Date", colDate, y, headerPaint)
    canvas.drawText("Items", colItems, y, headerPaint)
    canvas.drawText("Amount", colAmount, y, headerPaint)
    canvas.drawText("Payment", colPayment, y, headerPaint)
    y += 6f
    canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
    y += 16f

    // Rows.
    for (sale in sales) {
        // A new page starts once y passes 742 (842 - 100), which leaves room at the bottom for
        // this row.
        if (y > PAGE_HEIGHT - 100f) startNextPage()
        canvas.drawText(sale.createdAt?.let { formatDate(it.millis) } ?: "-", colDate, y, rowPaint)
        canvas.drawText(pluralize(sale.items.size, "item"), colItems, y, rowPaint)
        canvas.drawText(sale.totalAmount.format(currency), colAmount, y, rowPaint)
        canvas.drawText(sale.paymentMethod ?: "-", colPayment, y, rowPaint)
        y += 18f
    }

    // Totals summary.
    if (y > PAGE_HEIGHT - 100f) startNextPage()
    y += 10f
    canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
    y += 22f

    // Folding from Money.ZERO gives a zero total when the list is empty.
    val totalRevenue = sales.fold(Money.ZERO) { acc, s -> acc + s.totalAmount }
    canvas.drawText("Total Revenue: ${totalRevenue.format(currency)}", colDate, y, totalPaint)
    y += 18f
    canvas.drawText("Total Transactions: ${sales.size}", colDate, y, totalPaint)

    // The last page must be finished before writeTo is called.
    pdf.finishPage(page)

    val dir = File(context.cacheDir, "reports").apply { mkdirs() }
    // The millisecond timestamp keeps names unique across runs. Two calls with the same prefix in
    // the same millisecond would overwrite each other.
    val file = File(dir, "${filePrefix}_${System.currentTimeMillis()}.pdf")
    FileOutputStream(file).use { pdf.writeTo(it) }
    pdf.close()
    return file
}

/** Shares a generated sales report PDF via FileProvider + chooser. */
fun shareSalesReportPdf(context: Context, file: File) {
    // getUriForFile throws if the file is not under a path configured for this authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant, the receiving app cannot read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share sales report"))
}
