/*
 * Covers the remote camera screen. start() registers shadow cameras with flash modes before the
 * main screen launches. open() clicks the camera row, builds CameraActivity from the started
 * intent and plays the surface callbacks a real SurfaceView would send. Photos are found as
 * inserts into the external images table, so tests can wait on their count and read title, path,
 * type, orientation and size. The long test walks through the saved flash mode, repeated shutter
 * clicks, the flash cycle, switching cameras, the headset's Enter and power keys, the wake lock
 * and reopening.
 */
package com.ks.kscset;

import static com.ks.kscset.AppTest.image;
import static com.ks.kscset.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import framework.RemoteKey;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import ui.StateImageView;

import utility.SettingPreferenceHelper;

/** Job 13: the camera screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraTest {

	Application app;
	MainActivity main;

	/** The phone has this many cameras, back first, each with flash modes. */
	void start(int cameras) throws Exception {
		app = StartApp.startApp();
		for (int i = 0; i < cameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// facing takes the loop index, so camera 0 faces back and camera 1 faces front,
			// matching CameraInfo's facing constants.
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
			// Flash modes are set through a Camera's parameters, so each camera is opened, given
			// its modes and released before the screen opens it.
			Camera camera = Camera.open(i);
			Camera.Parameters parameters = camera.getParameters();
			shadowOf(parameters).setSupportedFlashModes("auto", "off", "on");
			camera.setParameters(parameters);
			camera.release();
		}
		main = StartApp.launch(app).get();
	}

	/** The camera screen as the main screen opens it, once its surface is there. */
	ActivityController<CameraActivity> open() {
		main.findViewById(R.id.main_ll_remote_camera_title).performClick();
		ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SurfaceView view = screen.get().findViewById(R.id.camera_sv);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder calls back only when driven; surfaceCreated and then surfaceChanged at
		// 320 by 470 play the part of a surface coming up.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
		}
		return screen;
	}

	static Camera camera(CameraActivity screen) {
		// Reads the screen's private camera field so tests can reach its shadow.
		return ReflectionHelpers.getField(screen, "camera");
	}

	List<ContentValues> photos() {
		// Only inserts into EXTERNAL_CONTENT_URI count as photos; any other insert is filtered
		// out.
		return ((ShadowContentResolver) shadowOf(app.getContentResolver())).getInsertStatements().stream()
				.filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
				.map(s -> s.getContentValues()).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void backCameraShootsAfterFocusIntoKissPicture() throws Exception {
		start(2);
		CameraActivity screen = open().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_btn_camera_switch).getVisibility());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(screen)).isPreviewing());
		// After a click and a destroyed and recreated surface, the shutter still works: the next
		// click only requests focus, and no photo exists until the focus callback reports success.
		screen.findViewById(R.id.camera_iv_play).performClick();
		SurfaceView view = screen.findViewById(R.id.camera_sv);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
			callback.surfaceCreated(holder);
		}
		screen.findViewById(R.id.camera_iv_play).performClick();
		assertTrue(shadowOf(camera(screen)).hasRequestedAutoFocus());
		assertTrue(photos().isEmpty());
		shadowOf(camera(screen)).invokeAutoFocusCallback(true, camera(screen));
		waitFor(() -> photos().size() == 1);
		ContentValues photo = photos().get(0);
		File file = new File(photo.getAsString("_data"));
		// The file lies in Kiss/picture under external storage and is named by its 14-digit title
		// plus .jpg; the back camera's photo gets orientation 90, and _size equals the file's
		// length.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Kiss/picture/" + photo.getAsString("title")
				+ ".jpg"), file);
		assertTrue(photo.getAsString("title").matches("\\d{14}"));
		assertTrue(file.exists());
		assertEquals("image/jpeg", photo.getAsString("mime_type"));
		assertEquals(Integer.valueOf(90), photo.getAsInteger("orientation"));
		assertEquals(Integer.valueOf((int) file.length()), photo.getAsInteger("_size"));
	}

	@Test
	public void oneCameraHidesTheSwitch() throws Exception {
		start(1);
		assertEquals(View.GONE, open().get().findViewById(R.id.camera_btn_camera_switch).getVisibility());
	}

	void flash(CameraActivity screen, String mode, int drawable) {
		screen.findViewById(R.id.camera_siv_flash_mode).performClick();
		// One second of looper time lets the icon's flip animation end before the icon is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(drawable, image(screen, R.id.camera_siv_flash_mode));
		assertEquals(mode, SettingPreferenceHelper.getInstance(app).getString("key_flash_mode"));
		// Each click must update the icon, the saved string and the live camera parameters
		// together.
		assertEquals(mode, camera(screen).getParameters().getFlashMode());
	}

	@Test
	public void savedChoicesShutterSwitchFlashAndHeadsetKeys() throws Exception {
		start(2);
		SettingPreferenceHelper.getInstance(app).writeSetting("key_flash_mode", "on");
		ActivityController<CameraActivity> controller = open();
		CameraActivity screen = controller.get();
		Camera camera = camera(screen);
		assertEquals("on", camera.getParameters().getFlashMode());
		Camera.Size largest = camera.getParameters().getPreviewSize();
		// The surface height keeps the preview's aspect ratio over a width of 320; a 640 by 480
		// preview, for example, would give (int) 426.67 = 426.
		assertEquals((int) (320 * (double) largest.width / largest.height),
				screen.findViewById(R.id.camera_sv).getLayoutParams().height);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		View shutter = screen.findViewById(R.id.camera_iv_play);
		// Two clicks before one focus callback give a single photo, and afterwards no focus
		// request is pending.
		shutter.performClick();
		shutter.performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		waitFor(() -> photos().size() == 1);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shutter.performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		waitFor(() -> photos().size() == 2);

		// Starting from the saved "on", each click steps the cycle to auto, off, on and auto, each
		// with its own drawable.
		flash(screen, "auto", R.drawable.flash_auto);
		flash(screen, "off", R.drawable.flash_closed);
		flash(screen, "on", R.drawable.flash_open);
		flash(screen, "auto", R.drawable.flash_auto);

		// The shutter is clicked just before the switch; the switch then saves 1 under
		// key_camera_info and opens camera 1.
		shutter.performClick();
		screen.findViewById(R.id.camera_btn_camera_switch).performClick();
		assertEquals(1, SettingPreferenceHelper.getInstance(app).getInt("key_camera_info"));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		connect();
		// The headset's Enter click shoots with the front camera, whose photo gets orientation
		// 270.
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> photos().size() == 3);
		assertEquals(Integer.valueOf(270), photos().get(2).getAsInteger("orientation"));
		// The power key finishes the screen, and the wake lock held since opening is released once
		// the controller pauses.
		press(RemoteKey.KEY_POWER_DOWN);
		waitFor(screen::isFinishing);
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		open();
		// Reopening uses the saved camera id 1 instead of the back camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		StateImageView made = new StateImageView(app);
		// A new StateImageView set to level 0 of two images moves to level 1 on startAnimation.
		made.setData(new int[] { R.drawable.flash_auto, R.drawable.flash_closed }, 0);
		made.startAnimation();
		assertEquals(1, made.getCurrentLev());
	}
}
