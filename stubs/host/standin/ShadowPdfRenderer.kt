// Stand-in for PdfRenderer (a renderer), which Robolectric does not provide: the page count and
// each page's size come from the PDF file's /MediaBox entries, and pages render blank.
package standin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var realRenderer: PdfRenderer
    internal var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        val number = "(-?[0-9.]+)"
        sizes = Regex("/MediaBox\\s*\\[\\s*$number\\s+$number\\s+$number\\s+$number\\s*]").findAll(text).map {
            val (x0, y0, x1, y1) = it.destructured
            Pair((x1.toDouble() - x0.toDouble()).toInt(), (y1.toDouble() - y0.toDouble()).toInt())
        }.toList()
    }

    @Implementation
    protected fun getPageCount(): Int = sizes.size

    /**
     * Skips PdfRenderer's checks. The real class throws IllegalStateException while another page
     * is open, and IllegalArgumentException for an index outside the document.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    /**
     * Does nothing, unlike PdfRenderer, whose close also closes its file descriptor.
     */
    @Implementation
    protected fun close() {
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = Pair(0, 0)

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation
        protected fun getWidth(): Int = size.first

        @Implementation
        protected fun getHeight(): Int = size.second

        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        }

        @Implementation
        protected fun close() {
        }
    }
}
