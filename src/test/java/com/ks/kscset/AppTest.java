/*
 * Checks the app's start-up and its main screen under Robolectric. startApp() must copy a speech
 * asset, make the picture folder and start ControlService. launch() must then yield a MainActivity
 * whose handler is the one the service posts to. The main screen's icons and key list are read
 * back through drawable shadows, and each title row is clicked to see which activity it starts.
 */
package com.ks.kscset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import service.ControlService;

/** Jobs 1 and 2: the app's start and its main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {

	/**
	 * Returns the resource id the shadow recorded when the view's drawable was built, so tests can
	 * compare icons with R.drawable ids.
	 */
	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The key icon that the main screen's key list shows in this row, or 0. */
	static int keyIcon(MainActivity main, int row) {
		ListView keys = main.findViewById(R.id.main_dslv_key);
		ImageView icon = keys.getChildAt(row).findViewById(R.id.key_item_iv_key);
		// A row whose icon has no drawable yields 0, as row 2 does in
		// mainScreenShowsKeysAndOpensEachScreen.
		return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startCopiesSpeechDataMakesPictureFolderAndBindsService() throws Exception {
		Application app = StartApp.startApp();
		// The asset must be copied byte for byte into the files directory, and Kiss/picture
		// created under external storage.
		byte[] asset = app.getAssets().open("Resource.irf").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(new File(app.getFilesDir(), "Resource.irf").toPath()));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Kiss/picture").isDirectory());
		assertEquals(ControlService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		MainActivity main = StartApp.launch(app).get();
		// The identity check shows that the service holds MainActivity's own handler object.
		assertSame(ReflectionHelpers.getField(main, "mHandler"),
				ReflectionHelpers.getField(MainApplication.mService, "mActivityHandler"));
	}

	@Test
	public void mainScreenShowsKeysAndOpensEachScreen() throws Exception {
		MainActivity main = StartApp.launch(StartApp.startApp()).get();
		assertEquals(R.drawable.ic_connect_clicked, image(main, R.id.main_iv_connect));
		assertEquals(R.drawable.battery_unkown, image(main, R.id.main_iv_battery));
		assertEquals(R.drawable.ic_key_ok, keyIcon(main, 0));
		assertEquals(R.drawable.ic_key_volume, keyIcon(main, 1));
		assertEquals(0, keyIcon(main, 2));
		// rows and screens are parallel arrays: clicking rows[i] must start screens[i], checked
		// through the next started activity.
		int[] rows = { R.id.main_ll_latest_contact_title, R.id.main_ll_remote_camera_title,
				R.id.main_ll_usual_contacts_title, R.id.main_iv_setting };
		Class<?>[] screens = { LatestContactActivity.class, CameraActivity.class,
				UsualContactActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.main_tv_exit).performClick();
		assertTrue(main.isFinishing());
	}
}
