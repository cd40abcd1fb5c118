package com.ks.kscset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The phone's side of the tests: the headset at the socket's far end, the phone's providers. */
public class Host {

	static final String MAC = "00:11:22:33:44:55";

	static BluetoothDevice device(String mac, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		return device;
	}

	/** The socket that the link opened; one is shared by all devices in a test. */
	static BluetoothSocket socket() throws Exception {
		return device(MAC, null).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** The headset sends a packet: command id, then payload bytes. */
	static void send(int command, int... payload) throws Exception {
		byte[] packet = new byte[6 + payload.length];
		packet[0] = (byte) 0xFF;
		packet[1] = (byte) payload.length;
		packet[3] = 10;
		packet[4] = (byte) (command >> 8);
		packet[5] = (byte) command;
		for (int i = 0; i < payload.length; i++) {
			packet[6 + i] = (byte) payload[i];
		}
		shadowOf(socket()).getInputStreamFeeder().write(packet);
	}

	/** A USER_ACTION event for this key. */
	static void press(int key) throws Exception {
		send(0x4003, 3, key >> 8, key);
		idle(50);
	}

	/** The acknowledgement of the battery read. */
	static void battery(int millivolts) throws Exception {
		send(0x8302, 0, millivolts >> 8, millivolts);
		idle(50);
	}

	private static final List<String> sent = new ArrayList<>();

	/** The packets the phone has sent in this test, as hex command id and payload. */
	static List<String> sent() throws Exception {
		DataInputStream in = new DataInputStream(shadowOf(socket()).getOutputStreamSink());
		while (in.available() > 0) {
			in.readUnsignedByte();
			int length = in.readUnsignedByte();
			in.readUnsignedShort();
			StringBuilder packet = new StringBuilder(Integer.toHexString(in.readUnsignedShort()));
			for (int i = 0; i < length; i++) {
				packet.append(' ').append(in.readUnsignedByte());
			}
			sent.add(packet.toString());
		}
		return sent;
	}

	/** The main looper runs while the headset's packets arrive, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idle(long millis) throws Exception {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void connect() throws Exception {
		sent.clear();
		MainApplication.mService.connectDevice(MAC);
		waitFor(() -> MainApplication.mService.isConnected());
	}

	static String spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? null : shadowOf(tts).getLastSpokenText();
	}

	/** Serves the phone's call log and contacts from tables named after each URI's last segment. */
	public static class Provider extends ContentProvider {
		static SQLiteDatabase db;

		static void setup() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (number, name, date)");
			db.execSQL("create table contacts (_id, display_name, has_phone_number)");
			db.execSQL("create table phones (contact_id, display_name, data1, data2)");
			Robolectric.setupContentProvider(Provider.class, "call_log");
			Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		}

		static void add(String table, Object... values) {
			db.execSQL("insert into " + table + " values (" + "?,?,?,?".substring(0, values.length * 2 - 1)
					+ ")", values);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
