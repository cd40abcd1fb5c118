/*
 * Exercises the recent contacts and favourites screens against the fake Provider tables. open()
 * clicks a main screen row and builds the activity from the intent it started. rows() reads each
 * entry as a name, or as a number when the name is missing. dialed() takes the next started
 * activity and insists that it is an ACTION_CALL. Favourites are filled by pick(), which answers
 * the screen's contact picker with a contact URI after addContact() has stored the contact and its
 * numbers. Headset keys step through either list and speak the selection. Touches on the
 * favourites list check swipe-to-delete, and that vertical drags never dial.
 */
package com.ks.kscset;

import static com.ks.kscset.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import framework.ContactBean;
import framework.RemoteKey;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 and 12: the recent contacts and favourites screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsTest {

	Application app;
	MainActivity main;

	void start() throws Exception {
		app = StartApp.startApp();
		Provider.setup();
		main = StartApp.launch(app).get();
	}

	/** The screen that this row of the main screen opens. */
	<T extends Activity> ActivityController<T> open(int row, Class<T> screen) {
		main.findViewById(row).performClick();
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			ContactBean contact = (ContactBean) list.getItemAtPosition(i);
			// A null name falls back to the number, so unknown callers show up in assertions as
			// their digits.
			rows.add(contact.getName() != null ? contact.getName() : contact.getNumber());
		}
		return rows;
	}

	String dialed() {
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getDataString();
	}

	@Test
	public void recentContactsListEachNumberOnceNewestFirstAndTapDials() throws Exception {
		start();
		// Ann is called at 100 and 300, and 5550199 at 200; each number is listed once, newest
		// call first, so Ann (300) comes before 5550199 (200).
		Provider.add("calls", "5550101", "Ann", 100);
		Provider.add("calls", "5550199", null, 200);
		Provider.add("calls", "5550101", "Ann", 300);
		LatestContactActivity screen = open(R.id.main_ll_latest_contact_title, LatestContactActivity.class).get();
		ListView list = screen.findViewById(R.id.layout_latest_contacts_view_lv);
		assertEquals("[Ann, 5550199]", rows(list).toString());
		shadowOf(list).performItemClick(1);
		assertEquals("tel:5550199", dialed());
		// No headset is connected yet, so dialing is silent; after connect(), the same kind of tap
		// also speaks "Dialing" and the name.
		assertNull(spoken());
		connect();
		shadowOf(list).performItemClick(0);
		assertEquals("tel:5550101", dialed());
		assertEquals("Dialing Ann", spoken());
	}

	@Test
	public void headsetKeysStepWithWrapAroundAndDialTheSelection() throws Exception {
		start();
		Provider.add("calls", "5550101", "Ann", 100);
		Provider.add("calls", "5550199", null, 200);
		ActivityController<LatestContactActivity> screen = open(R.id.main_ll_latest_contact_title,
				LatestContactActivity.class);
		ListView list = screen.get().findViewById(R.id.layout_latest_contacts_view_lv);
		connect();
		// This Enter comes before any row is selected and starts no call. Newest first puts
		// 5550199 at row 0 and Ann at row 1.
		press(RemoteKey.KEY_ENTER_CLICK);
		// Down from no selection picks row 0, then row 1, then wraps to 0; Up from 0 wraps to 1
		// and then returns to 0, so the checked row equals i % 2 and the spoken text alternates to
		// match.
		int[] keys = { RemoteKey.KEY_VOLUME_DOWN_CLICK, RemoteKey.KEY_VOLUME_DOWN_CLICK, RemoteKey.KEY_VOLUME_DOWN_CLICK,
				RemoteKey.KEY_VOLUME_UP_CLICK, RemoteKey.KEY_VOLUME_UP_CLICK };
		String[] said = { "5550199", "Ann", "5550199", "Ann", "5550199" };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			String expected = said[i];
			waitFor(() -> expected.equals(spoken()));
			assertEquals(i % 2, list.getCheckedItemPosition());
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("tel:5550199", dialed());
		// Once the calls table is emptied, the restart reloads the list and a key press speaks the
		// empty-list string instead of a row.
		Provider.db.execSQL("delete from calls");
		screen.pause().stop().restart().resume();
		press(RemoteKey.KEY_VOLUME_DOWN_CLICK);
		waitFor(() -> app.getString(R.string.no_recent_contacts).equals(spoken()));
	}

	static void addContact(String id, String name, String... numbers) {
		// The contacts row holds how many numbers the contact has; phone row i gets type i + 2, so
		// the first number has type 2 (mobile) and the second type 3 (work), as the chooser's
		// labels show.
		Provider.add("contacts", id, name, numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			Provider.add("phones", id, name, numbers[i], i + 2);
		}
	}

	static void pick(Activity screen, String id) {
		screen.findViewById(R.id.layout_usual_contacts_view_tv_add).performClick();
		// The result goes back against the recorded request, so the screen receives the picked
		// contact's URI in its activity result.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivity().getAction());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	@Test
	public void favouritesAddPickedNumbersAndKeepThem() throws Exception {
		start();
		addContact("1", "Ann", "5550101");
		addContact("2", "Bob", "5550202", "5550303");
		ActivityController<UsualContactActivity> screen = open(R.id.main_ll_usual_contacts_title,
				UsualContactActivity.class);
		// Ann has one number and is added directly; Bob has two, so picking him opens a chooser
		// dialog that lists each number with its type.
		pick(screen.get(), "1");
		pick(screen.get(), "2");
		ViewGroup chooser = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ListView numbers = (ListView) chooser.getChildAt(0);
		Map<?, ?> work = (Map<?, ?>) numbers.getItemAtPosition(1);
		assertEquals(app.getString(R.string.mobile) + " 5550202", ((Map<?, ?>) numbers.getItemAtPosition(0)).get("type")
				+ " " + ((Map<?, ?>) numbers.getItemAtPosition(0)).get("number"));
		assertEquals(app.getString(R.string.work) + " 5550303", work.get("type") + " " + work.get("number"));
		// Choosing row 1 stores Bob's work number, 5550303, which survives destroying the screen
		// and opening it again.
		shadowOf(numbers).performItemClick(1);
		ListView list = screen.get().findViewById(R.id.layout_usual_contacts_view_lv);
		assertEquals("[Ann, Bob]", rows(list).toString());
		screen.pause().stop().destroy();
		UsualContactActivity again = open(R.id.main_ll_usual_contacts_title, UsualContactActivity.class).get();
		ListView shown = again.findViewById(R.id.layout_usual_contacts_view_lv);
		assertEquals("[Ann, Bob]", rows(shown).toString());
		assertEquals("5550303", ((ContactBean) shown.getItemAtPosition(1)).getNumber());
	}

	@Test
	public void favouritesDropDuplicatesHideHintAtTenAndDeleteBySwipe() throws Exception {
		start();
		UsualContactActivity screen = open(R.id.main_ll_usual_contacts_title, UsualContactActivity.class).get();
		connect();
		// With no favourites, Volume up speaks the empty-list string.
		press(RemoteKey.KEY_VOLUME_UP_CLICK);
		waitFor(() -> app.getString(R.string.no_favourites).equals(spoken()));
		// Nobody has no numbers, so picking that contact adds no row; the final count of 10
		// confirms it.
		addContact("0", "Nobody");
		pick(screen, "0");
		View hint = screen.findViewById(R.id.layout_usual_contacts_view_ll_ps);
		for (int i = 1; i <= 10; i++) {
			addContact("" + i, "C" + i, "555000" + i);
			// Each contact is picked twice but listed once, and the hint row hides when the tenth
			// distinct favourite arrives.
			pick(screen, "" + i);
			pick(screen, "" + i);
			assertEquals(i == 10 ? View.GONE : View.VISIBLE, hint.getVisibility());
		}
		ListView list = screen.findViewById(R.id.layout_usual_contacts_view_lv);
		assertEquals(10, list.getCount());
		// Tapping row 2 dials C3, speaks it and selects that row for later key steps.
		shadowOf(list).performItemClick(2);
		assertEquals("tel:5550003", dialed());
		assertEquals("Dialing C3", spoken());
		idle(0);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		// A 60 px leftward drag across row 0 scrolls its content to reveal the delete button.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, y, 0));
		assertTrue(row.getChildAt(0).getScrollX() > 0);
		// Deleting C1 shifts the list up, so the checked row moves from 2 to 1 and still holds C3;
		// the hint returns below ten entries, and Volume down steps on to C4.
		row.findViewById(R.id.usual_contact_list_item_tv_delete).performClick();
		assertEquals("C2", rows(list).get(0));
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals(View.VISIBLE, hint.getVisibility());
		press(RemoteKey.KEY_VOLUME_DOWN_CLICK);
		waitFor(() -> "C4".equals(spoken()));
		press(RemoteKey.KEY_ENTER_CLICK);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("tel:5550004", dialed());
	}

	@Test
	public void unreadableFavouritesFileIsNotOverwrittenByAnEmptyList() throws Exception {
		start();
		File saved = new File(app.getFilesDir(), "usual_contacts_data.ini");
		// Three bytes that do not form a favourites list are written; pausing and stopping the
		// screen must leave them unchanged.
		Files.write(saved.toPath(), new byte[] { 1, 2, 3 });
		open(R.id.main_ll_usual_contacts_title, UsualContactActivity.class).pause().stop();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));
	}

	static void touch(View list, int action, float x, float y) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void favouriteRowsFollowSidewaysSwipesOnlyAndTapsAfterASwipeDial() throws Exception {
		start();
		UsualContactActivity screen = open(R.id.main_ll_usual_contacts_title, UsualContactActivity.class).get();
		for (int i = 1; i <= 3; i++) {
			addContact("" + i, "C" + i, "555000" + i);
			pick(screen, "" + i);
		}
		idle(0);
		ListView list = screen.findViewById(R.id.layout_usual_contacts_view_lv);
		View first = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		float y = list.getChildAt(0).getTop() + 10;
		// A purely vertical drag of 100 px on the first row must not dial anyone, even after a
		// second.
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, MotionEvent.ACTION_MOVE, 100, y + 100);
		touch(list, MotionEvent.ACTION_UP, 100, y + 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Once a move goes sideways (from 200 to 160), the row follows x alone: the later move to
		// 190, with 35 px of vertical drift, gives scrollX 200 - 190 = 10.
		touch(list, MotionEvent.ACTION_DOWN, 200, y);
		touch(list, MotionEvent.ACTION_MOVE, 160, y);
		touch(list, MotionEvent.ACTION_MOVE, 190, y + 35);
		assertEquals(10, first.getScrollX());
		touch(list, MotionEvent.ACTION_UP, 190, y + 35);
		float second = list.getChildAt(1).getTop() + 10;
		// A 2 px wobble on the second row still counts as a tap and dials C2.
		touch(list, MotionEvent.ACTION_DOWN, 100, second);
		touch(list, MotionEvent.ACTION_MOVE, 102, second);
		touch(list, MotionEvent.ACTION_UP, 102, second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("tel:5550002", dialed());
	}
}
