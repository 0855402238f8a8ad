/*
 * Stand-in for a Bluetooth ESC/POS receipt printer, a device that is not rebuilt: it pairs a named
 * printer on Robolectric's Bluetooth adapter, keeps every byte that the module writes to it and
 * answers with the reply bytes that it is given.
 */
package expo.modules.crudeosprinter

import android.bluetooth.BluetoothManager
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandInPrinter(name: String, val address: String = "00:11:22:33:44:55", reply: ByteArray = ByteArray(0)) {
  val received = ByteArrayOutputStream()

  // Robolectric hands every RFCOMM socket of a test out as one: asked first, it is the module's too.
  val socket = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.let { adapter ->
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
    device.createRfcommSocketToServiceRecord(UUID(0, 0))
  }

  init {
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
    })
    shadowOf(socket).inputStreamFeeder.write(reply)
  }
}
