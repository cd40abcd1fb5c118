/*
 * Tests the update check that runs when the main screen opens. start() gives the app's own package
 * one signature and the file at the save path another, and may start an HTTP server that answers
 * with a given revision and the APK bytes. check() launches the activity and returns the alert
 * dialog only if it is still showing. Tests then click the dialog's buttons and inspect the
 * progress dialog, the saved file, any started install intent and the toast. stop() closes the
 * server after each test.
 */
package com.ks.kscset;

import static com.ks.kscset.Host.idle;
import static com.ks.kscset.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the update check against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateTest {

	/**
	 * The release bytes the server serves; tests compare the saved file with them, byte for byte
	 * or by length.
	 */
	static final byte[] APK = { 'P', 'K', 3, 4 };

	Application app;
	HttpServer server;
	/**
	 * The path the download is expected to be saved at; the archive's signature is keyed to this
	 * path.
	 */
	File saved;

	/** The app, signed with this signature, and the server serving this revision, if any. */
	void start(Integer revision, String archiveSignature) throws Exception {
		app = StartApp.startApp();
		PackageManager pm = app.getPackageManager();
		PackageInfo own = pm.getPackageInfo(app.getPackageName(), 0);
		// installPackage replaces the package info, so later lookups of the app's own package
		// return this signature.
		own.signatures = new Signature[] { new Signature("0a0b") };
		shadowOf(pm).installPackage(own);
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(archiveSignature) };
		saved = new File(Environment.getExternalStorageDirectory(), "Kiss/cleanclick.apk");
		shadowOf(pm).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
		// With a null revision no server runs, so the app's revision request fails.
		if (revision != null) {
			File apk = File.createTempFile("release", ".apk");
			Files.write(apk.toPath(), APK);
			server = UpdateServer.start(8642, revision, apk);
		}
	}

	@After
	public void stop() {
		// The server stays null when start() was given no revision and the test never started one.
		if (server != null) {
			server.stop(0);
		}
	}

	AlertDialog check() throws Exception {
		StartApp.launch(app);
		// The real sleep gives the background HTTP request time to answer before idle() runs what
		// it posted to the main looper, such as the dialog.
		idle(1500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog can be one already dismissed, so a dialog that is not showing counts
		// as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void newerRevisionDownloadsAndInstallsOwnSignedPackage() throws Exception {
		start(4, "0a0b");
		AlertDialog dialog = check();
		assertEquals(app.getString(R.string.update), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Polls until the app starts an activity, which it does only after the download completes.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void noDialogWithoutNewerRevisionOrServerAndNoInstallOfOtherSignature() throws Exception {
		// No server, and an archive signature that differs from the own signature.
		start(null, "0c0d");
		assertNull(check());
		// Revision 3 brings no dialog, while revision 4 does.
		server = UpdateServer.start(8642, 3, File.createTempFile("release", ".apk"));
		assertNull(check());
		// The old server has to release the port before a new one can bind it.
		server.stop(0);
		File apk = File.createTempFile("release", ".apk");
		Files.write(apk.toPath(), APK);
		server = UpdateServer.start(8642, 4, apk);
		AlertDialog dialog = check();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		// A second launch checks again, so the dialog comes back after being declined.
		check().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> saved.length() == APK.length);
		// Gives the app time to start an install once the file is complete; none is expected
		// because the signatures differ.
		idle(500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
		start(4, "0a0b");
		AlertDialog dialog = check();
		// File.delete does not remove a non-empty directory, so the picture subdirectory goes
		// first; the test then expects the save under that directory to fail.
		new File(saved.getParentFile(), "picture").delete();
		saved.getParentFile().delete();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}
}
