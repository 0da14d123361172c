/*
 * Builds and sends a Wake-on-LAN packet. The constructor parses a MAC address separated by colons
 * or hyphens into six bytes and records an error text on bad input. wakeup refuses to send while
 * an error is set.
 */
package com.cyratia.clock_widget;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {

	String ipStr;
	byte[] macBytes;
	final int PORT = 9;
	String errMsg = null;
	
	public WakeOnLan(String ipAddress, String macStr) {
		this.ipStr = ipAddress;
		this.macBytes = new byte[6];
		
		String[] hex = macStr.split("(\\:|\\-)");
		
		if (hex.length != 6) {
			errMsg = "Invalid MAC address:\n"+macStr;
			return;
		}
		
		try {
			for (int i = 0; i < 6; i++) {
				
				// Single-character groups are replaced with a non-hex string so parseInt throws
				// and the address is rejected.
				if (hex[i].length() < 2) hex[i] = "?";
				
				macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
			}
		} catch (NumberFormatException e) {
			errMsg = "Invalid MAC address:\n"+macStr;
		}
	}

	public String getError() {
		return errMsg;
	}
	
	public boolean wakeup() {
		
		if (errMsg != null) return false;
		
		try {
			// The packet is six 0xff bytes followed by sixteen copies of the MAC: 6 + 16 * 6 = 102
			// bytes.
			byte[] bytes = new byte[6 + 16 * macBytes.length];

			for (int i = 0; i < 6; i++) {
				bytes[i] = (byte) 0xff;
			}
			for (int i = 6; i < bytes.length; i += macBytes.length) {
				System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
			}

			InetAddress address = InetAddress.getByName(ipStr);
			// Sent as one UDP datagram to port 9, the usual Wake-on-LAN port.
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, PORT);
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.send(packet);
			} finally {
				socket.close();
			}
			
			return true;
			
		} catch (Exception e) {
			
			errMsg = "Failed to send packet:\n"+e.toString();			
			return false;
		}
	}
}
