/*
 * Sends images and PDFs to a Bluetooth ESC/POS printer and exchanges raw bytes with it, exposed to
 * JavaScript as an Expo module. Image and PDF calls decode base64 and scale or rasterise each page
 * to the print width. escpos then turns the pages into raster or column bit-image commands, and
 * send opens an RFCOMM link, writes the stream in paced 512-byte chunks and waits DRAIN_MS before
 * closing. transact reuses the socket setup through openSocket and the same pacing, then polls the
 * input for a reply. No socket is kept between calls; each call opens and closes its own.
 */
package expo.modules.crudeosprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * ESC/POS printing over a Bluetooth RFCOMM socket, as raster or column bit
 * images, plus a raw byte exchange with the printer.
 */
class GarrazoPrinterModule : Module() {

  /**
   * Evaluated on every access, so a missing React context fails with NO_CONTEXT at call time, not
   * when the module is built.
   */
  private val context get() = appContext.reactContext
    ?: throw PrintError("NO_CONTEXT", "The app context is not available.")

  /**
   * Null when the system gives no BluetoothManager or it has no adapter; callers turn null into
   * NO_BLUETOOTH, except isEnabled, which reports false.
   */
  private fun adapter(): BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("GarrazoPrinter")

    Function("isEnabled") {
      val a = adapter()
      a != null && a.isEnabled
    }

    // A paired device with no name is labelled by its address, and the list is sorted by that
    // label; bondedDevices throws SecurityException without Bluetooth permission.
    Function("listPaired") {
      val a = adapter() ?: throw PrintError("NO_BLUETOOTH", "This device has no Bluetooth.")
      try {
        a.bondedDevices
          .map { mapOf("name" to (it.name ?: it.address), "address" to it.address) }
          .sortedBy { it["name"] }
      } catch (e: SecurityException) {
        throw PrintError("PERMISSION", "Bluetooth permission refused while listing paired devices: ${e.message}")
      }
    }

    AsyncFunction("printImage") { address: String, base64Image: String, options: PrintOptions ->
      val bytes = Base64.decode(base64Image, Base64.DEFAULT)
      // decodeByteArray returns null for bytes that are not a supported image format, which
      // becomes BAD_IMAGE.
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw PrintError("BAD_IMAGE", "The image could not be decoded.")
      // A single image is sent as a one-page job.
      send(address, listOf(fit(bitmap, options.width)), options)
    }

    AsyncFunction("printPdf") { address: String, pdfBase64: String, options: PrintOptions ->
      send(address, renderPdf(pdfBase64, options.width), options)
    }

    // Raw bytes in, response bytes out, both carried as base64.
    AsyncFunction("transact") { address: String, requestBase64: String, options: TransactOptions ->
      val request = Base64.decode(requestBase64, Base64.DEFAULT)
      // NO_WRAP keeps the base64 reply free of inserted line breaks.
      Base64.encodeToString(transact(address, request, options), Base64.NO_WRAP)
    }
  }

  /** Open and connect an RFCOMM socket to the device at [address]. */
  private fun openSocket(address: String): BluetoothSocket {
    val a = adapter() ?: throw PrintError("NO_BLUETOOTH", "This device has no Bluetooth.")
    if (!a.isEnabled) throw PrintError("BLUETOOTH_OFF", "Turn Bluetooth on to print.")
    try {
      // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM connects on
      // Android.
      a.cancelDiscovery()
    } catch (_: SecurityException) {
      // Discovery cancel is best-effort; a refusal here doesn't block connect.
    }
    val socket = try {
      a.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
    } catch (e: SecurityException) {
      throw PrintError("PERMISSION", "Bluetooth permission refused while opening the printer socket: ${e.message}")
    } catch (e: IllegalArgumentException) {
      // getRemoteDevice throws IllegalArgumentException for a string that is not a valid Bluetooth
      // hardware address.
      throw PrintError("BAD_ADDRESS", "That printer address is not valid.")
    }
    try {
      socket.connect()
    } catch (e: IOException) {
      // The failed socket is closed here because callers only receive a socket once it is
      // connected; a close failure is ignored so that CONNECT is the error that surfaces.
      try { socket.close() } catch (_: IOException) {}
      throw PrintError("CONNECT", "Couldn't connect to the printer. Is it on and in range?")
    } catch (e: SecurityException) {
      throw PrintError("PERMISSION", "Bluetooth permission refused while connecting: ${e.message}")
    }
    return socket
  }

  /** Write [bytes] in 512-byte chunks, paced to [bytesPerSecond]. */
  @Throws(IOException::class, InterruptedException::class)
  private fun writePaced(out: OutputStream, bytes: ByteArray, bytesPerSecond: Int) {
    // Delay per 512-byte chunk in ms: at 9600 bytes per second it is 512000/9600 = 53. Above
    // 512000 bytes per second the division gives 0, which is raised to 1. A zero or negative rate
    // disables pacing.
    val stepDelayMs = if (bytesPerSecond > 0) (512L * 1000L / bytesPerSecond).coerceAtLeast(1L) else 0L
    var sent = 0
    while (sent < bytes.size) {
      // The last chunk carries the remainder, so 1200 bytes go out as 512, 512 and 176.
      val chunk = minOf(512, bytes.size - sent)
      out.write(bytes, sent, chunk)
      // Flushing each chunk makes the pause actually space the data on the link.
      out.flush()
      sent += chunk
      if (stepDelayMs > 0) Thread.sleep(stepDelayMs)
    }
  }

  /**
   * Write [bytes] paced, then collect whatever the printer sends back on the
   * same link until the read timeout or a quiet gap after the last byte.
   */
  private fun transact(address: String, bytes: ByteArray, options: TransactOptions): ByteArray {
    val socket = openSocket(address)
    try {
      writePaced(socket.outputStream, bytes, options.bytesPerSecond)
      if (options.readTimeoutMs <= 0) {
        // No response wanted: just wait out the same drain the print path uses.
        Thread.sleep(DRAIN_MS)
        return ByteArray(0)
      }
      val input = socket.inputStream
      val collected = ByteArrayOutputStream()
      val buffer = ByteArray(256)
      val deadline = System.currentTimeMillis() + options.readTimeoutMs
      var lastByteAt = 0L
      // available() keeps read from blocking, so the deadline is rechecked at least every 20 ms.
      // If no byte ever arrives, the whole timeout runs out and an empty array is returned.
      while (System.currentTimeMillis() < deadline) {
        val available = input.available()
        if (available > 0) {
          // Reads only what is already buffered, up to 256 bytes, so this call does not wait.
          val read = input.read(buffer, 0, minOf(available, buffer.size))
          if (read > 0) {
            collected.write(buffer, 0, read)
            // Each batch restarts the quiet gap, so quietMs is measured from the newest byte, not
            // the first.
            lastByteAt = System.currentTimeMillis()
          }
        } else if (lastByteAt > 0 && System.currentTimeMillis() - lastByteAt > options.quietMs) {
          // Arrived and went quiet: the response is complete.
          break
        } else {
          Thread.sleep(20)
        }
      }
      return collected.toByteArray()
    } catch (e: IOException) {
      // Read and write failures on the link both surface as WRITE.
      throw PrintError("WRITE", "The printer stopped accepting data mid-transfer.")
    } finally {
      // Runs on every exit, including the early no-reply return and the quiet-gap break.
      try { socket.close() } catch (_: IOException) {}
    }
  }

  /** Scale to the printer raster width; a no-op when already that size. */
  private fun fit(bitmap: Bitmap, width: Int): Bitmap {
    // Returns the same object unscaled, so callers must not treat the result as a copy.
    if (bitmap.width == width) return bitmap
    // Height keeps the aspect ratio and is computed in Long to avoid Int overflow: a 1000x1500
    // bitmap at width 384 gives 1500*384/1000 = 576 rows. It is never below one row.
    val height = (bitmap.height.toLong() * width / bitmap.width).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
  }

  /** Rasterise a PDF (base64) to one bitmap per page at the print width. */
  private fun renderPdf(pdfBase64: String, width: Int): List<Bitmap> {
    // PdfRenderer needs a seekable file descriptor, so the decoded PDF is written to a temp file
    // in the cache dir; the finally below deletes it.
    val file = File.createTempFile("garrazo-print", ".pdf", context.cacheDir)
    try {
      file.writeBytes(Base64.decode(pdfBase64, Base64.DEFAULT))
      ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        val renderer = PdfRenderer(descriptor)
        try {
          // A zero-page PDF is rejected rather than sent as an empty print job.
          if (renderer.pageCount == 0) {
            throw PrintError("EMPTY_PDF", "The document has no pages.")
          }
          return (0 until renderer.pageCount).map { i ->
            renderer.openPage(i).use { page ->
              val height = (page.height.toLong() * width / page.width).toInt().coerceAtLeast(1)
              val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
              // render only draws page content, so without this fill the unmarked areas would stay
              // transparent.
              bitmap.eraseColor(Color.WHITE)
              page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
              bitmap
            }
          }
        } finally {
          // The renderer is closed before use closes the descriptor and before the file is
          // deleted.
          renderer.close()
        }
      }
    } catch (e: IOException) {
      // Failures writing the temp file, opening the descriptor or parsing the PDF all map to
      // BAD_PDF.
      throw PrintError("BAD_PDF", "The document could not be read.")
    } finally {
      file.delete()
    }
  }

  /**
   * Open the printer, write the ESC/POS stream for every page, then wait
   * before closing the socket.
   */
  private fun send(address: String, pages: List<Bitmap>, options: PrintOptions) {
    // Same setup as openSocket, except that a failed connect is closed by the outer finally rather
    // than in place.
    val a = adapter() ?: throw PrintError("NO_BLUETOOTH", "This device has no Bluetooth.")
    if (!a.isEnabled) throw PrintError("BLUETOOTH_OFF", "Turn Bluetooth on to print.")
    try {
      a.cancelDiscovery()
    } catch (_: SecurityException) {
      // Discovery cancel is best-effort; a refusal here doesn't block connect.
    }
    val socket = try {
      a.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
    } catch (e: SecurityException) {
      throw PrintError("PERMISSION", "Bluetooth permission refused while opening the printer socket: ${e.message}")
    } catch (e: IllegalArgumentException) {
      throw PrintError("BAD_ADDRESS", "That printer address is not valid.")
    }
    try {
      try {
        socket.connect()
      } catch (e: IOException) {
        throw PrintError("CONNECT", "Couldn't connect to the printer. Is it on and in range?")
      } catch (e: SecurityException) {
        throw PrintError("PERMISSION", "Bluetooth permission refused while connecting: ${e.message}")
      }
      // Only I/O failures after the connection is up are reported as WRITE; connect failures keep
      // their own codes from the try above.
      try {
        // Chunked and paced.
        writePaced(socket.outputStream, escpos(pages, options), options.bytesPerSecond)
        // Wait before closing so the queued data can reach the printer.
        Thread.sleep(DRAIN_MS)
      } catch (e: IOException) {
        throw PrintError("WRITE", "The printer stopped accepting data mid-print.")
      }
    } finally {
      // Runs after any failure once the socket exists, including a failed connect.
      try { socket.close() } catch (_: IOException) {}
    }
  }

  /** Build the ESC/POS byte stream: every page, feed lines, optional cut. */
  private fun escpos(pages: List<Bitmap>, options: PrintOptions): ByteArray {
    val out = ByteArrayOutputStream()
    // ESC @ resets the printer to its defaults so earlier settings do not carry into this job.
    out.write(byteArrayOf(ESC, '@'.code.toByte()))
    // Any mode other than "raster" prints column bit images.
    if (options.mode == "raster") {
      out.write(byteArrayOf())
      for (page in pages) rasterInto(out, page)
    } else {
      // ESC 3 24 sets line spacing to 24 dots, one column stripe high, so the line feed after each
      // stripe moves exactly one stripe down with no gaps.
      out.write(byteArrayOf(ESC, '3'.code.toByte(), 24))
      for (page in pages) columnInto(out, page)
    }
    // ESC 2 restores the default line spacing before the final feed.
    out.write(byteArrayOf(ESC, '2'.code.toByte()))
    // ESC d feeds n lines, and n is a single byte, so 300 is clamped to 255 and -2 to 0.
    out.write(byteArrayOf(ESC, 'd'.code.toByte(), options.feedLines.coerceIn(0, 255).toByte()))
    // GS V 0 requests a full cut.
    if (options.cut) out.write(byteArrayOf(GS, 'V'.code.toByte(), 0))
    return out.toByteArray()
  }

  /** Raster bit image, in bands of at most [BAND_ROWS] rows. */
  private fun rasterInto(out: ByteArrayOutputStream, bitmap: Bitmap) {
    val w = bitmap.width
    // Bytes per row round up: width 384 gives 48 and width 385 gives 49, with the padding bits
    // left zero (white).
    val bytesPerRow = (w + 7) / 8
    val pixels = IntArray(w * bitmap.height)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.height)
    var y = 0
    while (y < bitmap.height) {
      // Bands never exceed what a two-byte row count can carry, so very tall images are split
      // across several GS v 0 commands.
      val chunk = minOf(BAND_ROWS, bitmap.height - y)
      // GS v 0 with mode 0, followed by the width in bytes and the band height in rows, each as
      // low byte then high byte.
      out.write(byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0,
        bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(), chunk.toByte(), (chunk shr 8).toByte()))
      val data = ByteArray(bytesPerRow * chunk)
      for (row in 0 until chunk) {
        val base = (y + row) * w
        for (x in 0 until w) {
          // Pixel x lands in byte x/8, with the leftmost pixel in the high bit: x = 10 sets byte 1
          // with mask 0x20.
          if (isDark(pixels[base + x])) {
            data[row * bytesPerRow + (x ushr 3)] =
              (data[row * bytesPerRow + (x ushr 3)].toInt() or (0x80 ushr (x and 7))).toByte()
          }
        }
      }
      out.write(data)
      y += chunk
    }
  }

  /** Column bit image in 24-dot stripes, each ended by a line feed. */
  private fun columnInto(out: ByteArrayOutputStream, bitmap: Bitmap) {
    val w = bitmap.width
    val pixels = IntArray(w * bitmap.height)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.height)
    var y = 0
    while (y < bitmap.height) {
      // ESC * 33 selects 24-dot double-density column mode; the dot count w follows as low byte
      // then high byte.
      out.write(byteArrayOf(ESC, '*'.code.toByte(), 33, w.toByte(), (w shr 8).toByte()))
      // Each column takes three bytes for its 24 vertical dots, with the top dot in the high bit
      // of the first byte.
      val data = ByteArray(w * 3)
      for (x in 0 until w) {
        for (bit in 0 until 24) {
          // Rows past the bottom stay zero, so a 50-row bitmap gives stripes at rows 0, 24 and 48,
          // the last holding two real rows.
          if (y + bit < bitmap.height && isDark(pixels[(y + bit) * w + x])) {
            data[x * 3 + (bit ushr 3)] =
              (data[x * 3 + (bit ushr 3)].toInt() or (0x80 ushr (bit and 7))).toByte()
          }
        }
      }
      out.write(data)
      // The line feed advances by the 24-dot spacing that escpos set.
      out.write(LF)
      y += 24
    }
  }

  /** Treat transparent as white; dark when luminance < 128. */
  private fun isDark(argb: Int): Boolean {
    // Pixels with alpha below 128 count as white and are not printed.
    if (argb ushr 24 < 128) return false
    val r = argb shr 16 and 0xff
    val g = argb shr 8 and 0xff
    val b = argb and 0xff
    // Integer Rec. 601 luma weights: pure red gives 255*299/1000 = 76 and prints dark; mid grey
    // 128 gives exactly 128 and does not print.
    return (r * 299 + g * 587 + b * 114) / 1000 < 128
  }

  companion object {
    /**
     * The service UUID passed to createRfcommSocketToServiceRecord in both connect paths.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private const val ESC: Byte = 27
    private const val GS: Byte = 29
    private const val LF = 10
    /**
     * The largest row count that the two-byte yL yH band header can hold.
     */
    private const val BAND_ROWS = 65535
    /**
     * Fixed wait after the last write before the socket closes, used by printing and by a transact
     * that wants no reply.
     */
    private const val DRAIN_MS = 1500L
  }
}
