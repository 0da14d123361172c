/*
 * Stand-in for the Bluetooth temperature sensor as a remote device: each link asked for is a
 * socket of its own, as on a phone (Robolectric's own shadow hands out one shared socket).
 */
package com.cyratia.stubs;

import java.util.UUID;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		return Shadow.newInstanceOf(BluetoothSocket.class);
	}
}
