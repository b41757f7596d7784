package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for a remote device as the radio reaches it: a shadow of BluetoothDevice whose RFCOMM
 * socket leads to the messaging device that the run put in range under its address. A device
 * with no messaging device behind it refuses the connection.
 */
@Implements(BluetoothDevice.class)
public class BluetoothRadioDevice extends ShadowBluetoothDevice {
	@RealObject private BluetoothDevice mDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return socket();
	}

	/** A new socket for each connection, its far end served by the messaging device. */
	private BluetoothSocket socket() throws IOException {
		MessagingDevice d = BluetoothRadio.deviceAt(mDevice.getAddress());
		// Here creating the socket itself throws, whereas the real call only builds the socket and
		// a missing service fails later in connect(); the UUID is ignored.
		if (d == null) throw new IOException("Service discovery failed");
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket s = Shadow.extract(socket);
		d.open(s.getOutputStreamSink(), s.getInputStreamFeeder());
		return socket;
	}
}
