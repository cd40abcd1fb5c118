/*
 * Stand-in for the headset vendor's control library, which no registry serves. It keeps the
 * control link over the phone's Bluetooth serial port (SPP) to a paired headset.
 *
 * Packet layout, both ways (the stand-in's own):
 *   byte 0     0xFF, start of packet
 *   byte 1     payload length N
 *   bytes 2-3  vendor id, big-endian
 *   bytes 4-5  command id, big-endian; bit 0x8000 marks an acknowledgement
 *   N bytes    payload
 * An acknowledgement's payload starts with its status (0 = success) and may carry values after
 * it, e.g. the battery reading as a short at offset 1 for command 770 (0x0302). An event
 * (command 0x4003) carries the event id, then its value as a short. registerNotification sends
 * command 0x4001 with the event id.
 */
package com.csr.gaia.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class GaiaLink {

	public enum Transport {
		BT_SPP
	}

	/** What the receive handler gets in Message.what, as the constant's ordinal. */
	public enum Message {
		CONNECTED, DISCONNECTED, UNHANDLED;

		public static Message valueOf(int what) {
			return values()[what];
		}
	}

	static final int VENDOR = 10;
	static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Handler receiveHandler;
	private BluetoothSocket socket;
	private OutputStream out;

	public GaiaLink(Transport transport) {
	}

	public void setReceiveHandler(Handler handler) {
		receiveHandler = handler;
	}

	/** Opens the link to this paired device and posts CONNECTED; packets then arrive as UNHANDLED. */
	public synchronized void connect(String mac) throws IOException {
		final BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(SPP_UUID);
		s.connect();
		socket = s;
		out = s.getOutputStream();
		final DataInputStream in = new DataInputStream(s.getInputStream());
		Thread reader = new Thread("GaiaLink reader") {
			@Override
			public void run() {
				try {
					while (true) {
						while (in.readUnsignedByte() != 0xFF) {
						}
						byte[] payload = new byte[in.readUnsignedByte()];
						int vendor = in.readUnsignedShort();
						int command = in.readUnsignedShort();
						in.readFully(payload);
						receiveHandler.obtainMessage(Message.UNHANDLED.ordinal(),
								new GaiaCommand(vendor, command, payload)).sendToTarget();
					}
				} catch (IOException e) {
					if (isCurrent(s)) {
						receiveHandler.obtainMessage(Message.DISCONNECTED.ordinal()).sendToTarget();
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		receiveHandler.obtainMessage(Message.CONNECTED.ordinal()).sendToTarget();
	}

	private synchronized boolean isCurrent(BluetoothSocket s) {
		return socket == s;
	}

	/** Closes the link; calling it again, or before a connect, does nothing. */
	public synchronized void disconnect() throws IOException {
		if (socket != null) {
			BluetoothSocket s = socket;
			socket = null;
			out = null;
			s.close();
		}
	}

	public void sendCommand(int vendor, int command, int... payload) throws IOException {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		write(vendor, command, bytes);
	}

	public void registerNotification(Gaia.EventId event) throws IOException {
		write(VENDOR, COMMAND_REGISTER_NOTIFICATION, new byte[] { (byte) event.ordinal() });
	}

	private synchronized void write(int vendor, int command, byte[] payload) throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		byte[] packet = new byte[6 + payload.length];
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) payload.length;
		packet[2] = (byte) (vendor >> 8);
		packet[3] = (byte) vendor;
		packet[4] = (byte) (command >> 8);
		packet[5] = (byte) command;
		System.arraycopy(payload, 0, packet, 6, payload.length);
		out.write(packet);
		out.flush();
	}
}
