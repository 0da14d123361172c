/*
 * Stand-in for the phone's Bluetooth radio with the temperature sensor in range: discovery
 * finds the one sensor and ends at once. The link to it is ShadowSensorSocket.
 */
package com.cyratia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowSensorAdapter extends ShadowBluetoothAdapter {

	public static final String NAME = "tps-sensor";
	public static final String ADDRESS = "98:D3:31:F5:0A:21";

	@Implementation
	protected boolean startDiscovery() {
		BluetoothDevice d = getRemoteDevice(ADDRESS);
		shadowOf(d).setName(NAME);
		Context c = RuntimeEnvironment.getApplication();
		c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
		found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
		c.sendBroadcast(found);
		c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}
}
