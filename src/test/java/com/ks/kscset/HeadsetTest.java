/*
 * Tests the headset link end to end through Host's fake socket. It covers choosing a paired device
 * from the connect dialog, the opening commands and battery polls, and key and battery events
 * turned into handler messages. It also covers hold keys opening, speaking and closing their
 * assigned screens, reconnecting when A2DP audio comes up, teardown of the service, and
 * drag-and-drop key assignment on the main screen. Assertions read icons through AppTest.image,
 * messages through a TagHandler and sent commands through sent(). DragSortListView's
 * self-reposting animations are stepped with frame() instead of idle().
 */
package com.ks.kscset;

import static com.ks.kscset.AppTest.image;
import static com.ks.kscset.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import framework.RemoteKey;
import framework.TagHandler;

import service.ControlService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import utility.SettingPreferenceHelper;

/** Jobs 3 to 7: key assignment, connect, battery, headset buttons, auto-connect. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HeadsetTest {

	@Test
	public void connectListsPairedDevicesThenReadsAndPollsBattery() throws Exception {
		Application app = StartApp.startApp();
		// Two bonded devices are offered; their order in the dialog is not fixed, so the names are
		// compared as a set and the index of "Second" is searched for.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
				device("00:00:00:00:00:01", "First"), device(MAC, "Second"))));
		MainActivity main = StartApp.launch(app).get();
		main.findViewById(R.id.main_iv_connect).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView devices = (ListView) ((android.view.ViewGroup) shadowOf(chooser).getView()).getChildAt(0);
		List<String> names = new ArrayList<>();
		int second = -1;
		for (int i = 0; i < devices.getCount(); i++) {
			String name = (String) ((java.util.Map<?, ?>) devices.getItemAtPosition(i)).get("localname");
			names.add(name);
			second = "Second".equals(name) ? i : second;
		}
		assertEquals(new HashSet<>(Arrays.asList("First", "Second")), new HashSet<>(names));
		assertEquals(MAC, ((java.util.Map<?, ?>) devices.getItemAtPosition(second)).get("address"));
		shadowOf(devices).performItemClick(second);
		waitFor(() -> image(main, R.id.main_iv_connect) == R.drawable.ic_connect_normal);
		// Selecting the device connects it and shows the normal connect icon; the four commands
		// sent on connecting are checked in order.
		assertEquals(Arrays.asList("4001 3", "4001 1", "4001 2", "302"), sent());
		main.findViewById(R.id.main_iv_connect).performClick();
		// A second click on the connect icon while linked opens no new dialog.
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());

		battery(3401);
		// 3401 shows battery_two and 4001 battery_five, the same readings that
		// serviceTurnsEventsIntoKeyMessagesAndBatteryLevels records as levels 1 and 4.
		waitFor(() -> image(main, R.id.main_iv_battery) == R.drawable.battery_two);
		battery(4001);
		waitFor(() -> image(main, R.id.main_iv_battery) == R.drawable.battery_five);
		// Up to 70 idle seconds are allowed for the service to send a fifth command, which must
		// again be "302".
		for (int i = 0; i < 70 && sent().size() < 5; i++) {
			idle(1000);
		}
		assertEquals("302", sent().get(4));

		// Closing the input feeder ends the socket's stream; the screen must fall back to the
		// unknown battery and unlinked connect icons, and the service must report no link.
		shadowOf(socket()).getInputStreamFeeder().close();
		waitFor(() -> image(main, R.id.main_iv_battery) == R.drawable.battery_unkown);
		assertEquals(R.drawable.ic_connect_clicked, image(main, R.id.main_iv_connect));
		assertFalse(MainApplication.mService.isConnected());
	}

	static Intent opened(Application app) throws Exception {
		// Waits until any activity has started, then takes it off the shadow's queue.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void holdOpensAssignedScreenSpeaksItAndClosesItInFront() throws Exception {
		Application app = StartApp.startApp();
		StartApp.launch(app);
		Provider.setup();
		connect();
		press(RemoteKey.KEY_ENTER_HOLD);
		assertEquals(LatestContactActivity.class.getName(), opened(app).getComponent().getClassName());
		// The screen's name is spoken only after a second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.recent_contacts), spoken());
		press(RemoteKey.KEY_VOLUME_DOWN_HOLD);
		Intent camera = opened(app);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		CameraActivity front = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		// With the camera screen in front, the same hold finishes it and starts nothing new.
		press(RemoteKey.KEY_VOLUME_DOWN_HOLD);
		waitFor(front::isFinishing);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void screenClosedWithBackOpensAgainOnTheSameHold() throws Exception {
		Application app = StartApp.startApp();
		Provider.setup();
		idle(0);
		connect();
		// codes and screens are parallel: writing codes[i] under key_ok makes an Enter hold open
		// screens[i].
		int[] codes = { 18, 17, 19 };
		Class<?>[] screens = { LatestContactActivity.class, CameraActivity.class, UsualContactActivity.class };
		for (int i = 0; i < codes.length; i++) {
			SettingPreferenceHelper.getInstance(app).writeSetting("key_ok", codes[i]);
			press(RemoteKey.KEY_ENTER_HOLD);
			Intent intent = opened(app);
			ActivityController<?> screen = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
			// Closing with Back and destroying the screen must not stop the same hold from opening
			// it again.
			screen.get().onBackPressed();
			screen.pause().stop().destroy();
			press(RemoteKey.KEY_ENTER_HOLD);
			assertEquals(screens[i].getName(), opened(app).getComponent().getClassName());
		}
	}

	@Test
	public void serviceTurnsEventsIntoKeyMessagesAndBatteryLevels() throws Exception {
		StartApp.startApp();
		idle(0);
		connect();
		List<String> got = new ArrayList<>();
		MainApplication.mService.setActivityHandler(new TagHandler(msg -> got.add(msg.what + " " + msg.obj), 0));
		press(RemoteKey.KEY_ENTER_CLICK);
		press(RemoteKey.KEY_VOLUME_UP_CLICK);
		press(RemoteKey.KEY_VOLUME_DOWN_CLICK);
		press(RemoteKey.KEY_VOLUME_UP_HOLD);
		// 0x1234 is no known key. Of the five presses, only the three clicks produce messages; the
		// hold, the unknown code and the three raw send() events add none, which is why 11
		// messages are expected.
		press(0x1234);
		send(0x4003, 0, 0x60, 0xC0);
		send(0x8302, 1, 0x0F, 0xA1);
		send(0x8001, 0, 0x0F, 0xA1);
		// The readings straddle each threshold: 3400 gives level 0 and 3401 level 1, then 3601,
		// 3801 and 4001 step up to 2, 3 and 4, so a level rises only above 3400, 3600, 3800 and
		// 4000.
		for (int mv : new int[] { 3400, 3401, 3600, 3601, 3800, 3801, 4000, 4001 }) {
			battery(mv);
		}
		waitFor(() -> got.size() == 11);
		assertEquals(Arrays.asList("1 24768", "1 24772", "1 24770", "6 0", "6 1", "6 1", "6 2", "6 2", "6 3",
				"6 3", "6 4"), got);
		// Power down arrives as what 5 with a null obj and drops the link.
		press(RemoteKey.KEY_POWER_DOWN);
		waitFor(() -> got.size() == 12);
		assertEquals("5 null", got.get(11));
		assertFalse(MainApplication.mService.isConnected());
	}

	@Test
	public void headsetAudioConnectingConnectsTheLink() throws Exception {
		Application app = StartApp.startApp();
		BluetoothDevice headset = device(MAC, "Kiss");
		shadowOf(StartApp.a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
		idle(0);
		// The service links on its own once A2DP reports the headset connected.
		waitFor(() -> MainApplication.mService.isConnected());
		press(RemoteKey.KEY_POWER_DOWN);
		waitFor(() -> !MainApplication.mService.isConnected());
		org.robolectric.shadows.ShadowBluetoothDevice.reset();
		// After power down, an A2DP connection-state broadcast naming the headset connects the
		// link again.
		app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		waitFor(() -> MainApplication.mService.isConnected());
		assertTrue(socket().isConnected());
	}

	@Test
	public void destroyedServiceLetsGoOfBroadcastsProxyLinkAndBatteryPolls() throws Exception {
		Application app = StartApp.startApp();
		idle(0);
		// Threads are recorded before the service is created, so that only the Timer threads it
		// starts are kept for the final check.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		// This service is built directly, apart from the one startApp started, so its destroy can
		// be checked against the receiver count taken just before.
		ServiceController<ControlService> service = Robolectric.buildService(ControlService.class).create();
		List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		started.removeIf(thread -> !thread.getName().startsWith("Timer"));
		service.get().connectDevice(MAC);
		waitFor(() -> service.get().isConnected());
		service.destroy();
		// After destroy the receiver count is back where it was, no A2DP proxy is held, the socket
		// is closed, and each Timer thread ends within a second.
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.A2DP));
		assertFalse(socket().isConnected());
		for (Thread thread : started) {
			thread.join(1000);
			assertFalse(thread.isAlive());
		}
	}

	static void touch(View decor, int action, float x, float y) {
		// Each event carries the shadow clock's uptime, and frame() then moves that clock on by 16
		// ms, so touches come one frame apart.
		long now = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		frame();
	}

	/** A frame passes; DragSortListView's animations post themselves again, so idle() never ends. */
	static void frame() {
		// At most 20 tasks run per frame, because reposting animations would keep the looper busy
		// without end.
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void draggingOkKeyOntoFavouritesAssignsItToTheHold() throws Exception {
		Application app = StartApp.startApp();
		MainActivity main = StartApp.launch(app).get();
		ListView keys = main.findViewById(R.id.main_dslv_key);
		View handle = keys.getChildAt(0).findViewById(R.id.key_item_iv_key);
		int[] at = new int[2];
		handle.getLocationOnScreen(at);
		float x = at[0] + handle.getWidth() / 2f;
		float y = at[1] + handle.getHeight() / 2f;
		// The handle of row 0, the OK key, is dragged down by two row heights in ten steps, so it
		// lands on row 2.
		float row = keys.getChildAt(0).getHeight();
		View decor = main.getWindow().getDecorView();
		touch(decor, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(decor, MotionEvent.ACTION_MOVE, x, y + 2 * row * i / 10);
		}
		touch(decor, MotionEvent.ACTION_UP, x, y + 2 * row);
		SettingPreferenceHelper settings = SettingPreferenceHelper.getInstance(app);
		// The drop settles over several frames, so up to 60 are stepped until key_ok reads 19.
		for (int i = 0; i < 60 && settings.getInt("key_ok") != 19; i++) {
			frame();
		}
		assertEquals(19, settings.getInt("key_ok"));
		// key_ok now holds 19, the code paired with UsualContactActivity in
		// screenClosedWithBackOpensAgainOnTheSameHold, and key_volume holds 18; a relaunched main
		// screen shows volume in row 0 and OK in row 2.
		assertEquals(18, settings.getInt("key_volume"));
		MainActivity again = StartApp.launch(app).get();
		assertEquals(R.drawable.ic_key_volume, AppTest.keyIcon(again, 0));
		assertEquals(R.drawable.ic_key_ok, AppTest.keyIcon(again, 2));
		connect();
		press(RemoteKey.KEY_ENTER_HOLD);
		assertEquals(UsualContactActivity.class.getName(), opened(app).getComponent().getClassName());
	}
}
