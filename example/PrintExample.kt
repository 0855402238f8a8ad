/*
 * The host's part, as Expo does it in the app: create the module with the application's context,
 * then call its functions by name with what JavaScript passes. Robolectric is the Android host and
 * a stand-in printer is paired:
 *   mvn -q test -Dtest=PrintExample -Dfile=receipt.png [-Dwidth=384 -Dmode=column -DfeedLines=3 -Dcut=true]
 *   mvn -q test -Dtest=PrintExample -Dsend=1D4901 [-Dreply=3030 -DreadTimeoutMs=1000 -DquietMs=100]
 */
package expo.modules.crudeosprinter

import android.bluetooth.BluetoothManager
import android.util.Base64
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PrintExample {
  private val functions = GarrazoPrinterModule()
    .apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition().functions

  private fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
  private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  private fun base64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

  /** The -D properties among [names], as JavaScript passes them: numbers as doubles. */
  private fun options(vararg names: String) = names.mapNotNull { name ->
    System.getProperty(name)?.let { name to (it.toDoubleOrNull() ?: it.toBooleanStrictOrNull() ?: it) }
  }.toMap()

  @Test fun run() {
    val printer = StandInPrinter("Receipt printer", reply = hex(System.getProperty("reply", "")))
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    ShadowBitmapFactory.setAllowInvalidImageData(false) // as on Android: data that isn't an image gives no bitmap
    println("isEnabled: ${call("isEnabled")}")
    println("listPaired: ${call("listPaired")}")
    try {
      System.getProperty("file")?.let { path ->
        val job = if (path.endsWith(".pdf", ignoreCase = true)) "printPdf" else "printImage"
        call(job, printer.address, base64(File(path).readBytes()), options("width", "mode", "feedLines", "cut", "bytesPerSecond"))
        File("target/printer.bin").writeBytes(printer.received.toByteArray())
        println("$job: the printer received ${printer.received.size()} bytes, written to target/printer.bin")
      }
      System.getProperty("send")?.let {
        println("transact: " + call("transact", printer.address, base64(hex(it)), options("readTimeoutMs", "quietMs", "bytesPerSecond")))
      }
    } catch (e: PrintError) {
      println("${e.code}: ${e.message}")
    }
  }
}
