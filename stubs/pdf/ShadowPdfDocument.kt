// Stand-in for android.graphics.pdf.PdfDocument, which cannot run under Robolectric (the host has no
// PDF renderer: the real startPage throws "document is closed!"). A Robolectric shadow that tests
// register with @Config(shadows = [ShadowPdfDocument::class]): each page's canvas draws into a real
// Bitmap (at twice the page's size in points), and writeTo writes the finished pages as a plain PDF
// file, one Flate-compressed RGB image per page, which any PDF reader opens.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

private const val SCALE = 2

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Done(val info: PdfDocument.PageInfo, val width: Int, val height: Int, val rgb: ByteArray)

    private val done = mutableListOf<Done>()
    private var open: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(open == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        return page.also { open = it to bitmap }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val (current, bitmap) = open ?: error("no page started")
        require(page === current) { "invalid page" }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val rgb = ByteArrayOutputStream()
        // Alpha is dropped and each pixel is kept as three bytes, so each page becomes a single
        // picture. A real PdfDocument keeps vector shapes and text, but here nothing drawn can be
        // selected or searched, and zooming shows pixels.
        DeflaterOutputStream(rgb).use { out -> pixels.forEach { out.write(it shr 16); out.write(it shr 8); out.write(it) } }
        done += Done(page.info, bitmap.width, bitmap.height, rgb.toByteArray())
        bitmap.recycle()
        open = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = done.map { it.info }

    @Implementation
    protected fun close() {
        closed = true
        open = null
    }

    /** Objects: 1 catalog, 2 page tree, then per page: page, contents, image. */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(open == null) { "Current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$dict".toByteArray())
            if (stream != null) pdf.write("\nstream\n".toByteArray() + stream + "\nendstream".toByteArray())
            pdf.write("\nendobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${done.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${done.size} >>")
        done.forEachIndexed { i, p ->
            val (w, h) = p.info.pageWidth to p.info.pageHeight
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width ${p.width} /Height ${p.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${p.rgb.size} >>", p.rgb)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("${it.toString().padStart(10, '0')} 00000 n \n".toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }
}
