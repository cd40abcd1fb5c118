/*
 * Keeps a saved list of favourite contacts, lets the user add entries through the system contact
 * picker, and dials an entry by touch or by remote keys with spoken feedback. The list lives in
 * usualList: readUsualContacts loads it from a serialized file in onCreate, and saveData writes it
 * back in onStop, so edits in memory reach disk only when the screen stops. Remote key presses
 * arrive as ControlService messages through mHandler, which onStart registers with the service and
 * onDestroy removes; they move currentIndex around the list with wraparound and speak the entry.
 * Picking a contact with one number adds it at once, while several numbers fill numberList and
 * open dialogSelect, whose item click adds the chosen number. MyListAdapter draws usualList and
 * handles deleting a row, keeping currentIndex pointing at the same contact.
 */
package com.ks.kscset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.iflytek.tts.TtsService.Tts;

import framework.ContactBean;
import framework.RemoteKey;
import framework.TagHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import service.ControlService;

import ui.HScrollableListView;

public class UsualContactActivity extends Activity {

	/**
	 * Request code for the contact picker, matched in onActivityResult to pick out its result.
	 */
	private static final int REQUEST_CONTACT = 34;
	HScrollableListView lvUsualContact;
	private ImageView btnBack;
	private TextView tvAdd;

	private ArrayList<ContactBean> usualList = new ArrayList<ContactBean>();
	private MyListAdapter mListAdapter;
	/**
	 * Position in usualList of the selected row, or -1 when nothing is selected; reset on every
	 * read and adjusted when a row is deleted.
	 */
	private int currentIndex = -1;
	/**
	 * Set when reading the saved file throws, and consulted in onStop to decide whether to
	 * overwrite the file.
	 */
	private boolean isReadFailed = false;
	private Tts tts;
	private AlertDialog dialogSelect;
	private SimpleAdapter mSelectNumberAdapter;
	/**
	 * Rows for the number-choice dialog, each a map with keys name, number and type; the dialog's
	 * SimpleAdapter shows only type and number.
	 */
	private ArrayList<HashMap<String, String>> numberList;
	/**
	 * Handles messages that the service routes to this screen under USUAL_CONTACT_ACTIVITY_TAG,
	 * and returns true for every message.
	 */
	private TagHandler mHandler = new TagHandler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == ControlService.MSG_ON_KEY_PRESSED) {
				// For key messages msg.obj must hold the Integer key code, or this cast fails.
				int key = (Integer) msg.obj;
				switch (key) {
				case RemoteKey.KEY_VOLUME_UP_CLICK: // previous contact
					if (usualList.size() != 0) {
						// Moves backward with wraparound, and with no selection (-1) the first
						// press goes to the last row. Example with 3 entries: -1 becomes 2, then
						// 1, 0, then 2 again.
						if (currentIndex == 0 || currentIndex == -1) {
							currentIndex = usualList.size() - 1;
						}else {
							currentIndex--;
						}
						lvUsualContact.setItemChecked(currentIndex, true);//设置选中状态
						lvUsualContact.smoothScrollToPosition(currentIndex);//自动滑动到相应位置
						String name = usualList.get(currentIndex).getName();
						// An entry with a null name is announced by its number instead.
						if (name != null) {
							tts.speak(name, false);
						} else {
							tts.speak(usualList.get(currentIndex).getNumber(), false);
						}
					}else {
						tts.speak(getString(R.string.no_favourites), false);
					}
					break;
				case RemoteKey.KEY_VOLUME_DOWN_CLICK: // next contact
					if (usualList.size() != 0) {
						// Moves forward with wraparound; from -1 the increment gives 0, so the
						// first press selects the first row. Example with 3 entries: 2 becomes 0.
						if (currentIndex == usualList.size() - 1) {
							currentIndex = 0;
						}else {
							currentIndex++;
						}
						lvUsualContact.setItemChecked(currentIndex, true);
						lvUsualContact.smoothScrollToPosition(currentIndex);
						String name = usualList.get(currentIndex).getName();
						if (name != null) {
							tts.speak(name, false);
						} else {
							tts.speak(usualList.get(currentIndex).getNumber(), false);
						}
					}else {
						tts.speak(getString(R.string.no_favourites), false);
					}
					break;
				case RemoteKey.KEY_ENTER_CLICK: // dial selected contact
					// Enter dials only after a row has been selected by keys or touch; otherwise
					// the press is ignored without speech.
					if (currentIndex != -1 && usualList.size() != 0) {
						String name = usualList.get(currentIndex).getName();
						String number = usualList.get(currentIndex).getNumber();
						if (name != null) {
							tts.speak(getString(R.string.dialing) + name, false);
						} else {
							tts.speak(getString(R.string.dialing) + number, false);
						}
						call(number);
					}
					break;
				}

			} else if (msg.what == ControlService.MSG_FINISH_ACTIVITY) {
				// MSG_FINISH_ACTIVITY and MSG_POWER_OFF both close this screen.
				finish();
			} else if (msg.what == ControlService.MSG_POWER_OFF) {
				finish();
			}
			return true;
		}
	}, TagHandler.USUAL_CONTACT_ACTIVITY_TAG);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_usual_contacts_view);
		initialDialog();
		// Row height of 62dp in pixels, used to size the list to exactly its row count. Example:
		// density 2.0 gives 124 px, so three contacts give a list 372 px tall.
		itemHeight = (int) (62*getResources().getDisplayMetrics().density);
		
		// llPs must be found before readUsualContacts runs, because that method may hide it.
		llPs = (LinearLayout) findViewById(R.id.layout_usual_contacts_view_ll_ps);
		String countryCode = getResources().getConfiguration().locale.getCountry();
		// The speech engine is created according to whether the locale's country code is CN.
		boolean isInChina = countryCode.equals("CN");
		tts = Tts.getInstance(getApplicationContext(), isInChina);
		lvUsualContact = (HScrollableListView) findViewById(R.id.layout_usual_contacts_view_lv);
		btnBack = (ImageView) findViewById(R.id.layout_usual_contacts_view_iv_back);
		tvAdd = (TextView) findViewById(R.id.layout_usual_contacts_view_tv_add);
		tvAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestContact();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The adapter must exist before readUsualContacts, further down, calls
		// notifyDataSetChanged on it.
		mListAdapter = new MyListAdapter();
		lvUsualContact.setAdapter(mListAdapter);
		lvUsualContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentIndex = position;
				String name = usualList.get(currentIndex).getName();
				String number = usualList.get(currentIndex).getNumber();
				// The announcement is spoken only when the service exists and reports a
				// connection, but the call below is placed in either case.
				if (MainApplication.mService != null && MainApplication.mService.isConnected()) {
					if (name != null) {
						tts.speak(getString(R.string.dialing) + name, false);
					} else {
						tts.speak(getString(R.string.dialing) + number, false);
					}
				}
				call(number);
			}
		});
		readUsualContacts();
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialer, using the number
	 * appended to the tel: scheme; NEW_TASK lets it start as a separate task.
	 */
	private void call(String number) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Registers mHandler on every start so the service sends key messages to this screen while it
	 * is shown; skipped when the service is null.
	 */
	protected void onStart() {
		if (MainApplication.mService != null) {
			MainApplication.mService.setActivityHandler(mHandler);
		}
		super.onStart();
	};

	/**
	 * Opens the system contact picker; the chosen contact comes back to onActivityResult under
	 * REQUEST_CONTACT.
	 */
	void requestContact() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACT);
	}

	private int itemHeight;
	private LinearLayout llPs;

	/**
	 * Replaces usualList with the list stored in the app's files directory, or creates that file
	 * holding an empty list when it does not exist yet, then resizes the list view to fit.
	 */
	private void readUsualContacts() {
		currentIndex = -1;
		File file = new File(getFilesDir().getAbsoluteFile() + "/usual_contacts_data.ini");
		ObjectInputStream ois;
		ObjectOutputStream oos;
		try {
			if (file.exists()) {
				ois = new ObjectInputStream(new FileInputStream(file));
				usualList = (ArrayList<ContactBean>) ois.readObject();
				ois.close();
				Log.e("DDDDDDDDDDDDDDD", "read data" + usualList.size());
			} else {
				// On first run an empty list is written so the file exists for later reads. If
				// reading fails, usualList keeps its previous value and onStop keeps the file.
				file.createNewFile();
				usualList = new ArrayList<ContactBean>();
				oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(usualList);
				oos.flush();
				oos.close();
			}
		} catch (IOException e) {
			isReadFailed = true;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			isReadFailed = true;
			e.printStackTrace();
		}
		ViewGroup.LayoutParams lp = lvUsualContact.getLayoutParams();
		// The list height is the entry count times itemHeight, so an empty list has height 0.
		lp.height = usualList.size()*itemHeight;
		lvUsualContact.setLayoutParams(lp);
		mListAdapter.notifyDataSetChanged();
		// The llPs layout is hidden when the list holds exactly ten entries.
		if (usualList.size() == 10) {
			llPs.setVisibility(View.GONE);
		}
	}

	protected void onStop() {
		// Every stop rewrites the whole file with the current list, so additions and deletions
		// persist only through this call. A file that could not be read is kept until the list
		// has entries to replace it with.
		if (!isReadFailed || !usualList.isEmpty()) {
			saveData();
		}
		super.onStop();
	}

	/**
	 * Serializes the whole of usualList over the saved file; an IOException is only printed, so
	 * the caller never learns of a failed write.
	 */
	void saveData() {
		File file = new File(getFilesDir().getAbsoluteFile() + "/usual_contacts_data.ini");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(file));
			oos.writeObject(usualList);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK
				&& data != null) {
			Uri result = data.getData();
			// The last segment of the picked contact's URI is used as the contact _ID in both
			// queries below.
			String contactId = result.getLastPathSegment();
			// 得到 uri 后，即可得到联系人姓名和联系人 id

			// 通过 ContentResolver 获取联系人电话号码
			ContentResolver cr = getContentResolver();
			String selections = ContactsContract.Contacts._ID + "=?";
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, // projection
																					// 字段
					selections, // selection 查询条件
					new String[] { contactId }, // selectionArgs 查询参数（就是替换上面的占位符的字段）
					null); // sortOrder
			// 只取出了一条联系人信息，所以不用 while 循环
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				String name = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				int phoneCount = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// HAS_PHONE_NUMBER is nonzero only for contacts with at least one number; a
				// contact without numbers is ignored and nothing is added or shown.
				if (phoneCount > 0) {
					// 得到手机号码
					String sele = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
					Cursor phoneCursor = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, 
							sele, 
							new String[] { contactId }, 
							null);
					if (phoneCursor.getCount() > 0) {
						phoneCursor.moveToFirst();
						// Exactly one number is added directly; two or more numbers are offered in
						// dialogSelect so the user can choose.
						if (phoneCursor.getCount() == 1) {
							String phoneNumber = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							ContactBean cb = new ContactBean(name, phoneNumber);
							Log.e("DDDDDDDDDDDDD", phoneNumber);
							// Duplicates are skipped according to whatever equality ContactBean
							// defines, so picking the same contact and number again changes
							// nothing.
							if (!usualList.contains(cb)) {
								usualList.add(cb);
								ViewGroup.LayoutParams lp = lvUsualContact.getLayoutParams();
								lp.height = usualList.size()*itemHeight;
								lvUsualContact.setLayoutParams(lp);
								mListAdapter.notifyDataSetChanged();
								if (usualList.size() == 10) {
									llPs.setVisibility(View.GONE);
								}
							}
							
						} else {
							// Earlier choices are cleared before refilling; the cursor was already
							// moved to the first row, so the do-while reads every row, the first
							// included.
							numberList.clear();
							mSelectNumberAdapter.notifyDataSetChanged();
							do {
								String phoneNumber = phoneCursor
										.getString(phoneCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								int type = phoneCursor.getInt(phoneCursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("name", name);
								map.put("number", phoneNumber);
								map.put("type", typeToString(type));
								numberList.add(map);
							} while (phoneCursor.moveToNext());
							mSelectNumberAdapter.notifyDataSetChanged();
							dialogSelect.show();
						}

					}
					phoneCursor.close();
				}
			}
			cursor.close();
		}
	};

	/**
	 * Maps a Phone TYPE code to its localized label; any unknown code falls to the default and
	 * gets the same label as TYPE_OTHER.
	 */
	String typeToString(int type) {
		String typestr = null;
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
			typestr = getString(R.string.custom);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			typestr = getString(R.string.home);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			typestr = getString(R.string.mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			typestr = getString(R.string.work);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			typestr = getString(R.string.fax_work);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			typestr = getString(R.string.fax_home);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			typestr = getString(R.string.pager);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			typestr = getString(R.string.other);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			typestr = getString(R.string.call_back);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			typestr = getString(R.string.car_number);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			typestr = getString(R.string.company_main);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			typestr = getString(R.string.isdn);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			typestr = getString(R.string.main);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			typestr = getString(R.string.other_fax);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			typestr = getString(R.string.radio);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			typestr = getString(R.string.telex);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			typestr = getString(R.string.ttytdd);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			typestr = getString(R.string.work_mobile);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			typestr = getString(R.string.work_pager);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			typestr = getString(R.string.assistant);
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			typestr = getString(R.string.mms);
			break;
		default:
			typestr = getString(R.string.other);
			break;
		}
		return typestr;
	}

	/**
	 * Builds the number-choice dialog once, during onCreate, so dialogSelect, numberList and
	 * mSelectNumberAdapter exist before any picker result needs them.
	 */
	void initialDialog() {
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView lv = new ListView(this);
		lv.setFadingEdgeLength(0);
		numberList = new ArrayList<HashMap<String, String>>();
		mSelectNumberAdapter = new SimpleAdapter(this, numberList,
				R.layout.select_number_item, new String[] { "type", "number" },
				new int[] { R.id.select_number_item_tv_type,
						R.id.select_number_item_tv_number });
		lv.setAdapter(mSelectNumberAdapter);
		ll.addView(lv);
		dialogSelect = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.select_number)).setView(ll)
				.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialogSelect.cancel();
				// Rebuilds the chosen entry's contact from the name and number stored in its map,
				// so it matches the single-number path.
				ContactBean cb = new ContactBean(numberList.get(position).get(
						"name"), numberList.get(position).get("number"));
				if (!usualList.contains(cb)) {
					usualList.add(cb);
					ViewGroup.LayoutParams lp = lvUsualContact.getLayoutParams();
					lp.height = usualList.size()*itemHeight;
					lvUsualContact.setLayoutParams(lp);
					mListAdapter.notifyDataSetChanged();
					if (usualList.size() == 10) {
						llPs.setVisibility(View.GONE);
					}
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the speech engine and unregisters mHandler from the service; mHandler is
		// cleared afterwards.
		super.onDestroy();
		if (tts != null) {
			tts.onDestory();
		}
		if (MainApplication.mService != null) {
			MainApplication.mService.removeTagHandler(mHandler);
		}
		mHandler = null;
		
	};

	/**
	 * Reads usualList directly instead of keeping a copy, so every change to the list must be
	 * followed by notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return usualList.size();
		}

		@Override
		public Object getItem(int position) {
			return usualList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row view is reused and only its text and delete listener are rebound.
				convertView = getLayoutInflater().inflate(R.layout.usual_contact_list_item, null);
			}
			TextView tvNameOrNumber = (TextView) convertView.findViewById(R.id.usual_contact_list_item_tv_name);
			TextView tvDelete = (TextView) convertView.findViewById(R.id.usual_contact_list_item_tv_delete);
			String name = usualList.get(position).getName();
			if (name != null) {
				tvNameOrNumber.setText(name);
			} else {
				tvNameOrNumber.setText(usualList.get(position).getNumber());
			}
			// A new listener is set on each bind so it captures this row's current position.
			tvDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					usualList.remove(position);
					// Keeps the selection on the same contact: with currentIndex 3, deleting row 1
					// makes it 2; deleting the selected row clears it to -1; deleting a later row
					// leaves it unchanged.
					if (position == currentIndex) {
						currentIndex = -1;
					}else if (currentIndex > position) {
						currentIndex--;
					}
					ViewGroup.LayoutParams lp = lvUsualContact.getLayoutParams();
					lp.height = usualList.size()*itemHeight;
					lvUsualContact.setLayoutParams(lp);
					mListAdapter.notifyDataSetChanged();
					// Any deletion leaves fewer than ten entries, so llPs is shown again.
					llPs.setVisibility(View.VISIBLE);
					lvUsualContact.setItemChecked(currentIndex, true);
				}
			});
			return convertView;
		}

	}

}
