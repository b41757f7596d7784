package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the phone's Bluetooth radio (Robolectric has none that discovers): a shadow of
 * BluetoothAdapter. The run puts devices in range; discovery announces each of them with
 * ACTION_FOUND and goes on until it is cancelled, which announces ACTION_DISCOVERY_FINISHED.
 * Robolectric's own shadow does the rest (enabled state, discovering flag).
 */
@Implements(BluetoothAdapter.class)
public class BluetoothRadio extends ShadowBluetoothAdapter {
	private static final ArrayList<BluetoothDevice> sInRange = new ArrayList<>();
	private static final HashMap<String, MessagingDevice> sDevices = new HashMap<>();

	/** Puts a device with this name in range; a messaging device answers its sockets, or none does. */
	public static synchronized BluetoothDevice inRange(String name, MessagingDevice device) {
		String address = String.format("00:11:22:33:44:%02X", sInRange.size() + 1);
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		((ShadowBluetoothDevice) Shadow.extract(d)).setName(name);
		sInRange.add(d);
		if (device != null) sDevices.put(address, device);
		return d;
	}

	static synchronized MessagingDevice deviceAt(String address) {
		return sDevices.get(address);
	}

	/** Takes every device out of range and switches those that were messaging devices off. */
	public static synchronized void clear() {
		for (MessagingDevice d : sDevices.values()) d.close();
		sDevices.clear();
		sInRange.clear();
	}

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		ArrayList<BluetoothDevice> found;
		synchronized (BluetoothRadio.class) {
			found = new ArrayList<>(sInRange);
		}
		// Unlike the real adapter, every device is announced at once within this call, with no
		// ACTION_DISCOVERY_STARTED before it and no EXTRA_CLASS in the intent, and true comes back
		// even when Bluetooth is off.
		for (BluetoothDevice d : found)
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		return true;
	}

	@Implementation
	protected boolean cancelDiscovery() {
		if (isDiscovering()) {
			super.cancelDiscovery();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
		return true;
	}
}
