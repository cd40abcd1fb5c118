/*
 * Builds the app's start-up state for every test that calls it: startApp() clears static
 * singletons left over from earlier tests, mounts storage, grants permissions and installs an A2DP
 * proxy. launch() must come after startApp(). It first drains the main looper, then drives
 * MainActivity through its start-up lifecycle. The start test prints the screen's view tree, any
 * update dialog, and a rendered PNG of the window.
 */
package com.ks.kscset;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.tts.TtsService.Tts;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import utility.SettingPreferenceHelper;

/**
 * Starts the app in Robolectric as a phone would: the application from the manifest, with
 * external storage mounted and the manifest's permissions granted, binds the real service, then
 * opens the launcher's activity. Prints what the main screen shows and saves a screenshot under
 * target/. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The phone's A2DP profile, with no headset connected at the start. */
	public static BluetoothA2dp a2dp;

	/** The application as Android starts it in a new process, with its service bound. */
	public static Application startApp() throws Exception {
		// Static fields can outlive a test in the same Robolectric sandbox. Clearing them makes
		// the next getInstance build a fresh object for this test's application, as
		// Tts.getInstance does when its instance is null.
		ReflectionHelpers.setStaticField(SettingPreferenceHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Tts.class, "instance", null);
		// Cleared so that waits on the service see only the one bound in this run.
		MainApplication.mService = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS fills requestedPermissions from the manifest, and every one of them is
		// granted.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// A BluetoothA2dp made without its constructor becomes the adapter's A2DP proxy, so a
		// proxy request hands back this object. Tests can then reach it through the static field.
		a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		return app;
	}

	/** The launcher's activity, started from the launcher intent once the service is bound. */
	public static ActivityController<MainActivity> launch(Application app) {
		// Runs what the application posted to the main looper, so the service is bound before the
		// activity is built.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void start() throws Exception {
		Application app = startApp();
		MainActivity activity = launch(app).get();
		System.out.println("Resource.irf copied: " + new File(app.getFilesDir(), "Resource.irf").exists());
		System.out.println("Kiss/picture made: "
				+ new File(Environment.getExternalStorageDirectory(), "Kiss/picture").isDirectory());
		// Compared by identity: true only when the activity has given the service its own handler.
		System.out.println("Service bound: " + MainApplication.mService + ", main screen's handler registered: "
				+ (ReflectionHelpers.getField(MainApplication.mService, "mActivityHandler")
						== ReflectionHelpers.getField(activity, "mHandler")));
		System.out.println("Main screen:");
		print(activity.getWindow().getDecorView(), "  ");
		// The same wait as in UpdateTest, so a pending update dialog has been posted and shown.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Update dialog: " + (update != null && update.isShowing()
				? shadowOf(update).getTitle() + ": " + shadowOf(update).getMessage() : "none"));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view. Native graphics mode makes draw()
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are named; e.g.
		// 0x7f0a0012 >>> 24 is 0x7f. Framework ids and generated ids print no name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
				? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + "text " + id + " \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// getCreatedFromResId is not positive for a drawable that was not loaded from a
			// resource, so res > 0 guards the name lookup.
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			System.out.println(indent + "image " + id + " "
					+ (res > 0 ? v.getResources().getResourceEntryName(res) : ""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children are indented one more step only under a view that has an app id, so
				// unnamed wrapper layouts add no depth.
				print(g.getChildAt(i), id.isEmpty() ? indent : indent + "  ");
			}
		}
	}
}
