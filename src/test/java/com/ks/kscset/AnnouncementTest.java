/*
 * Drives the app under Robolectric to check that incoming calls and SMS are read aloud through the
 * shadow text-to-speech engine only when the settings, the sender and a connected A2DP headset
 * allow it. Most tests first call start(), which binds the service, loads two phone contacts and
 * connects a headset. They then feed ringing states or SMS broadcasts and compare what was spoken.
 * pdu() builds each SMS as a raw PDU, and sms() wraps the PDUs in the broadcast the platform
 * sends. The repeating call announcement is timed with real sleeps, and the five-minute SMS window
 * with looper time.
 */
package com.ks.kscset;

import static com.ks.kscset.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import framework.RemoteKey;
import framework.TagHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import utility.SettingPreferenceHelper;

/** Jobs 8 to 10: spoken incoming calls and SMS, and their settings. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnnouncementTest {

	Application app;
	BluetoothDevice headset;

	/** The app with its service bound, the headset's audio and control link connected. */
	void start() throws Exception {
		app = StartApp.startApp();
		Provider.setup();
		Provider.add("phones", 1, "Ann", "5550101", 2);
		// Bob's number is stored with spaces; the second test rings it without spaces and still
		// expects his name.
		Provider.add("phones", 2, "Bob", "123 4567 8901", 2);
		headset = device(MAC, "Kiss");
		shadowOf(StartApp.a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
		idle(0);
		// start() returns only once the service reports the link, which every announcement check
		// below relies on.
		waitFor(() -> MainApplication.mService.isConnected());
	}

	void ring(String number) throws Exception {
		// The call state is set on the TelephonyManager shadow before the broadcast, so the
		// service sees a ringing phone; the number travels as EXTRA_INCOMING_NUMBER and may be
		// null.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle(0);
	}

	List<String> said() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void ringingCallerIsSpokenUntilThePhoneStopsRinging() throws Exception {
		start();
		ring("5550101");
		// After 2.5 s the caller's name, looked up from 5550101, has been spoken once; by 6.9 s a
		// second utterance has followed, and after the state turns IDLE no third one comes within
		// 4.5 s.
		Thread.sleep(2500);
		assertEquals("Ann incoming call", spoken());
		Thread.sleep(4400);
		assertEquals(2, said().size());
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Thread.sleep(4500);
		assertEquals(2, said().size());
	}

	@Test
	public void callerIsSpokenOnlyWithSettingNumberAndHeadsetAndMatchesSpacedNumbers() throws Exception {
		start();
		SettingPreferenceHelper settings = SettingPreferenceHelper.getInstance(app);
		// Each of the next three rings lacks one condition: first the incoming-call setting is
		// off, then the number is null, then the headset's A2DP device is gone; none of them may
		// speak.
		settings.writeSetting("key_incoming_voice_on", false);
		ring("5550101");
		settings.writeSetting("key_incoming_voice_on", true);
		ring(null);
		shadowOf(StartApp.a2dp).removeDevice(headset);
		ring("5550101");
		Thread.sleep(2500);
		assertTrue(said().isEmpty());
		shadowOf(StartApp.a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
		// A number with no contact is spoken as its digits, and "12345678901" still matches Bob's
		// stored "123 4567 8901".
		ring("5550199");
		Thread.sleep(2500);
		assertEquals("5550199 incoming call", spoken());
		ring("12345678901");
		Thread.sleep(2500);
		assertEquals("Bob incoming call", spoken());
	}

	/** A GSM SMS-DELIVER PDU from this number, its text in UCS-2. */
	static byte[] pdu(String from, String text) {
		// Octets go in GSM order: a zero-length service centre address, the first octet, the
		// sender's length in digits, the type of address, the sender's digits in swapped nibble
		// pairs, the protocol id, the data coding scheme 8 for UCS-2, a seven-octet timestamp,
		// then the user data length and the body.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(4);
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd-length number is padded with F so its digits pair up: "5550101" becomes
		// "5550101F" and is written as 0x55, 0x05, 0x01, 0xF1, while the length octet stays 7.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(8);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x71, 0, 0, 0, 0 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The length octet counts UTF-16BE bytes, two per character, so "See you " gives 16; write
		// keeps only the low byte, so a part must stay under 128 characters.
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	void sms(String from, String... parts) throws Exception {
		// Each part becomes one PDU in the "pdus" extra, the array that an SMS_RECEIVED broadcast
		// carries.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		idle(0);
	}

	@Test
	public void smsSenderIsSpokenAndEnterReadsItsBodyWithinFiveMinutes() throws Exception {
		start();
		List<String> got = new ArrayList<>();
		// got records each message the service sends to the activity handler, as its what and obj.
		MainApplication.mService.setActivityHandler(new TagHandler(msg -> got.add(msg.what + " " + msg.obj), 0));
		// Two PDUs arrive in one broadcast; the body read out later is their join, "See you at
		// six".
		sms("5550101", "See you ", "at six");
		assertEquals("New message from Ann. Press OK to hear it.", spoken());
		// The first Enter after the announcement reads the joined body. The second, with nothing
		// left to read, reaches the activity handler as "1 24768", the same string HeadsetTest
		// records for an Enter click.
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> "See you at six".equals(spoken()));
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> got.size() == 1);
		sms("5550101", "Late");
		// Five minutes of looper time pass after "Late" arrives, so the next Enter is forwarded
		// instead of reading it, and "Late" is never spoken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> got.size() == 2);
		assertEquals("[1 24768, 1 24768]", got.toString());
		assertFalse(said().contains("Late"));
	}

	static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsKeepTheChoicesThatTheServiceObeys() throws Exception {
		start();
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(screen.findViewById(R.id.setting_cb_incoming));
		tap(screen.findViewById(R.id.setting_cb_sms));
		// Clearing the singleton makes the second screen's getInstance build a fresh helper, so
		// its unchecked boxes reflect what was stored, not state held in the first helper object.
		ReflectionHelpers.setStaticField(SettingPreferenceHelper.class, "mInstance", null);
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.setting_cb_incoming)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.setting_cb_sms)).isChecked());
		// With SMS announcements switched off on the screen, the service speaks nothing for this
		// message.
		sms("5550101", "Hi");
		assertNull(spoken());
		again.findViewById(R.id.setting_view_iv_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void smsBeforeTheA2dpProxyArrivesIsNotSpoken() throws Exception {
		app = StartApp.startApp();
		// Closing the proxy that startApp opened leaves the service without an A2DP proxy, and an
		// SMS must then stay silent even without the headset that start() would connect.
		BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, StartApp.a2dp);
		idle(0);
		sms("5550101", "Hi");
		assertNull(spoken());
	}
}
