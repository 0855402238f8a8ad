/*
 * Stand-in for Android's PDF renderer, which Robolectric lacks: shadows of PdfRenderer and
 * PdfRenderer.Page with the members that the module calls, handing on to Apache PDFBox.
 * robolectric.properties registers them for every Robolectric run.
 */
package expo.modules.crudeosprinter

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var renderer: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  fun getPageCount(): Int = document.numberOfPages

  /**
   * Android throws IllegalStateException when a page is already open or the renderer is closed;
   * this stub opens any page without either check.
   */
  @Implementation
  fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
    ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))

  @Implementation
  fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var document: PDDocument
  private var index = 0
  private val size get() = document.getPage(index).mediaBox

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  fun getWidth(): Int = size.width.toInt()

  @Implementation
  fun getHeight(): Int = size.height.toInt()

  /** Draws the page at the bitmap's width. */
  @Implementation
  fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
    // This stub ignores clip, transform and mode and scales by width alone, whereas Android, given
    // no transform, fits the page bounds to the whole bitmap.
    val image = PDFRenderer(document).renderImage(index, bitmap.width / size.width)
    val w = minOf(bitmap.width, image.width)
    val h = minOf(bitmap.height, image.height)
    bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
  }

  @Implementation
  fun close() {}
}
