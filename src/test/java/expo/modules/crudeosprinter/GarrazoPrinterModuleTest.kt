/*
 * Drives the module through its definition's function map, the same way the host does, and checks
 * the exact ESC/POS bytes that reach a StandInPrinter paired on Robolectric's Bluetooth adapter.
 * Each test builds its inputs as JavaScript would send them: images and PDFs as Base64 strings,
 * and options as maps with numbers as doubles. png and pdf build tiny inputs with known dark dots,
 * so the expected raster bytes can be worked out by hand. A print call needs the shadow adapter
 * enabled first, since printErrors shows that a disabled adapter gives BLUETOOTH_OFF.
 */
package expo.modules.crudeosprinter

import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import expo.modules.kotlin.AppContext
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class GarrazoPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * The module gets the Robolectric application as its context, and the map's keys are the names
   * that JavaScript calls.
   */
  private val functions = GarrazoPrinterModule().apply { appContext = AppContext(app) }.definition().functions

  /**
   * An unknown name throws from getValue, and the arguments reach the function in order as one
   * list.
   */
  private fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
  /**
   * This passes only if block throws a PrintError, and it yields that error's code for comparison.
   */
  private fun errorCode(block: () -> Any?) = assertThrows(PrintError::class.java) { block() }.code
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
  private fun base64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

  /** A 16 x 2 PNG, white but for the dark pixels (0, 0) and (9, 1). */
  private fun png(): String {
    val bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    bitmap.setPixel(0, 0, Color.BLACK)
    bitmap.setPixel(9, 1, Color.BLACK)
    return base64(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
  }

  /**
   * Each argument adds one 72 x 36 point page, and a true argument gets a filled box; no arguments
   * give a document with no pages, which printPdfErrors uses.
   */
  private fun pdf(vararg pages: Boolean): String = PDDocument().use { document ->
    for (dark in pages) {
      val page = PDPage(PDRectangle(72f, 36f)).also { document.addPage(it) }
      // PDF y runs up from the bottom, so a box from y 18 to 36 fills the page's top half.
      if (dark) PDPageContentStream(document, page).use { it.addRect(0f, 18f, 36f, 18f); it.fill() }
    }
    base64(ByteArrayOutputStream().also { document.save(it) }.toByteArray())
  }

  @Test fun isEnabled() {
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, call("isEnabled"))
    shadowOf(adapter).setEnabled(true)
    assertEquals(true, call("isEnabled"))
  }

  @Test fun listPaired() {
    StandInPrinter("Zeta", "00:00:00:00:00:01")
    StandInPrinter("Alpha", "00:00:00:00:00:02")
    // This device gets no name, and the listing shows its address where the name would be. The
    // expected order is ascending by that name, with digits before letters.
    adapter.getRemoteDevice("00:00:00:00:00:03").let { shadowOf(adapter).setBondedDevices(adapter.bondedDevices + it) }
    val paired = (call("listPaired") as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("00:00:00:00:00:03", "Alpha", "Zeta"), paired.map { it["name"] })
    assertEquals("00:00:00:00:00:02", paired[1]["address"])
  }

  @Test fun printImageRaster() {
    val printer = StandInPrinter("Printer")
    shadowOf(adapter).setEnabled(true)
    call("printImage", printer.address, png(), mapOf("width" to 16.0, "feedLines" to 2.0, "cut" to true))
    // ESC @ resets the printer, then GS v 0 sends 2 bytes a row for 2 rows. Row 0 is 0x80, 0 for
    // dot 0, and row 1 is 0, 0x40 for dot 9, which is bit 6 of byte 1. After that come ESC 2, then
    // ESC d 2 to feed two lines, then GS V 0 to cut.
    assertArrayEquals(bytes(27, 64, 29, 118, 48, 0, 2, 0, 2, 0, 0x80, 0, 0, 0x40, 27, 50, 27, 100, 2, 29, 86, 0),
      printer.received.toByteArray())
  }

  @Test fun printImageColumn() {
    val printer = StandInPrinter("Printer")
    shadowOf(adapter).setEnabled(true)
    call("printImage", printer.address, png(), mapOf("width" to 16.0, "mode" to "column"))
    // ESC * mode 33 takes 3 bytes for each 24-dot column, across 16 columns. Dot (0, 0) is the top
    // bit of byte 0, and dot (9, 1) is bit 6 of byte 27 (column 9 times 3).
    val stripe = ByteArray(48).also { it[0] = 0x80.toByte(); it[27] = 0x40 }
    // ESC 3 24 sets a 24-dot line so that stripes touch, and LF ends the stripe. The default of 3
    // feed lines follows, with no cut because cut defaults to false.
    assertArrayEquals(bytes(27, 64, 27, 51, 24, 27, 42, 33, 16, 0) + stripe + bytes(10, 27, 50, 27, 100, 3),
      printer.received.toByteArray())
  }

  @Test fun printPdf() {
    val printer = StandInPrinter("Printer")
    shadowOf(adapter).setEnabled(true)
    call("printPdf", printer.address, pdf(true, false), mapOf("width" to 72.0))
    // 72 x 36 dots a page, 9 bytes a row; the box covers the top left 36 x 18 of page one.
    val header = bytes(29, 118, 48, 0, 9, 0, 36, 0)
    // Rows 0 to 17 each hold 36 dark dots: bytes 0 to 3 are full (-1 is 0xFF), and byte 4 has its
    // high four bits set, 0xF0.
    val pageOne = ByteArray(9 * 36) { if (it < 9 * 18 && it % 9 < 4) -1 else if (it < 9 * 18 && it % 9 == 4) 0xF0.toByte() else 0 }
    // One ESC @ opens the job and each page brings its own raster header; page two is blank, so
    // all its bytes are zero.
    assertArrayEquals(bytes(27, 64) + header + pageOne + header + ByteArray(9 * 36) + bytes(27, 50, 27, 100, 3),
      printer.received.toByteArray())
  }

  @Test fun printPdfErrors() {
    // No printer is paired here, so these codes come from checking the PDF before any connection
    // is made.
    assertEquals("BAD_PDF", errorCode { call("printPdf", "00:11:22:33:44:55", base64("not a pdf".toByteArray()), mapOf<String, Any>()) })
    assertEquals("EMPTY_PDF", errorCode { call("printPdf", "00:11:22:33:44:55", pdf(), mapOf<String, Any>()) })
  }

  @Test fun transact() {
    val printer = StandInPrinter("Printer", reply = bytes(0x12, 0x34))
    shadowOf(adapter).setEnabled(true)
    // The reply comes back Base64 encoded, and only the command bytes reach the printer.
    assertEquals(base64(bytes(0x12, 0x34)),
      call("transact", printer.address, base64(bytes(16, 4, 1)), mapOf("readTimeoutMs" to 2000.0, "quietMs" to 50.0)))
    assertArrayEquals(bytes(16, 4, 1), printer.received.toByteArray())
  }

  @Test fun transactWithoutReply() {
    val printer = StandInPrinter("Printer", reply = bytes(0x12))
    shadowOf(adapter).setEnabled(true)
    // With a zero read timeout the result is empty, even though a reply byte is waiting.
    assertEquals("", call("transact", printer.address, base64(bytes(27, 64)), mapOf("readTimeoutMs" to 0.0)))
    assertArrayEquals(bytes(27, 64), printer.received.toByteArray())
  }

  @Test fun printErrors() {
    val printer = StandInPrinter("Printer")
    shadowOf(adapter).setEnabled(false)
    // The same call then fails first on the image data and then on the connection, as each earlier
    // cause is cleared in turn.
    assertEquals("BLUETOOTH_OFF", errorCode { call("printImage", printer.address, png(), mapOf<String, Any>()) })
    shadowOf(adapter).setEnabled(true)
    ShadowBitmapFactory.setAllowInvalidImageData(false) // as on Android: data that isn't an image gives no bitmap
    assertEquals("BAD_IMAGE", errorCode { call("printImage", printer.address, base64(bytes(1, 2, 3)), mapOf<String, Any>()) })
    printer.socket.close() // Robolectric's socket then refuses to connect
    assertEquals("CONNECT", errorCode { call("printImage", printer.address, png(), mapOf<String, Any>()) })
  }
}
