/*
 * Starts and binds ControlService when the process starts and publishes the bound instance in the
 * static mService, which the activities read. A single registered listener is told when binding
 * finishes. It also copies the TTS resource out of assets and creates the external picture folder.
 */
package com.ks.kscset;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import service.ControlService;

public class MainApplication extends Application {

	private CrashHandler crashHandler;

	/**
	 * Null until onServiceConnected runs, so callers check it before use.
	 */
	public static ControlService mService;

	public interface ServiceBindListener {
		public void onServiceBound();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		moveTTsData();
		// Starting the service as well as binding it keeps it running apart from this binding.
		startService(new Intent(this, ControlService.class));
		bindService(new Intent(this, ControlService.class), connection,
				BIND_AUTO_CREATE);

		checkFileDirectory();
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((ControlService.ControlServiceBinder) service)
					.getService();
			// Only the most recent listener is kept, and it is called only at binding time. A
			// listener set after binding never fires, which is why MainActivity registers only
			// while mService is null.
			if (mBindListener != null) {
				mBindListener.onServiceBound();
			}
		}
	};

	private ServiceBindListener mBindListener;

	public void setServiceBoundListener(ServiceBindListener li) {
		mBindListener = li;
	}

	/**
	 * mkdirs on "/Kiss/picture" also creates "/Kiss", the folder the update download writes into.
	 */
	void checkFileDirectory() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			File file = new File(sdDir.getAbsolutePath() + "/Kiss/picture");
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}

	// Copies the TTS resource from assets into internal storage on first run
	private void moveTTsData() {
		try {
			String filePath = getFilesDir().getAbsolutePath() + "/"
					+ "Resource.irf";
			File file = new File(filePath);
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				InputStream fis = getAssets().open("Resource.irf");
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fis.close();
				fos.flush();
				fos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
