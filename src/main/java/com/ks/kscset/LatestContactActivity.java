/*
 * Lists recent call-log contacts, lets the user move through them with the remote volume keys
 * while a text-to-speech engine reads each entry, and calls the chosen number. onStart registers
 * mHandler with the service and reloads the list from the call log, resetting the selection; key
 * messages then move currentIndex, update the ListView's checked row and speak the name or number.
 * A call starts either from an enter-key message or a tap on a row, both through call, which sends
 * an ACTION_CALL intent. MyListAdapter renders latestContactList directly, so every change to the
 * list must be followed by notifyDataSetChanged.
 */
package com.ks.kscset;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.tts.TtsService.Tts;

import framework.ContactBean;
import framework.RemoteKey;
import framework.TagHandler;

import java.util.ArrayList;

import service.ControlService;

public class LatestContactActivity extends Activity {
	private static final int MSG_UPDATE_VIEW = 0x31;
	
	private ArrayList<ContactBean> latestContactList = new ArrayList<ContactBean>();// 最近联系人列表
	/**
	 * -1 means nothing is selected; it is reset to -1 whenever the list is reloaded.
	 */
	private int currentIndex = -1;// 当前选中项的索引值

	private Tts tts; 

	ListView lvLatestContact; // 联系人列表
	private MyListAdapter mListAdapter;// 列表适配器
	private ImageView btnBack;
	
	/**
	 * With MSG_ON_KEY_PRESSED, obj holds an Integer key code. MSG_UPDATE_VIEW refreshes the list.
	 * MSG_FINISH_ACTIVITY and MSG_POWER_OFF close the screen.
	 */
	private TagHandler mHandler = new TagHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == ControlService.MSG_ON_KEY_PRESSED){
				int keyCode = (Integer)msg.obj;
				switch(keyCode){
					case RemoteKey.KEY_ENTER_CLICK:
						// Dialing needs a selection; the announcement uses the cached name and
						// falls back to the number.
						if (currentIndex != -1 && latestContactList.size() != 0) {
							final String name = latestContactList.get(currentIndex).getName();
							final String number = latestContactList.get(currentIndex).getNumber();
							if(name != null){
								tts.speak(getString(R.string.dialing)+name, false);
							}else{
								tts.speak(getString(R.string.dialing)+number, false);
							}
							
							call(number);
						}
						break;
					case RemoteKey.KEY_VOLUME_DOWN_CLICK:
						if(latestContactList.size() != 0){
							// Moves forward with wraparound: from the last row back to 0, and from
							// -1 to the first row. With three entries the order is 0, 1, 2, 0.
							if(currentIndex == latestContactList.size()-1){
								currentIndex = 0;
							}else{
								currentIndex++;
							}
							
							// Checking the row highlights it, and the scroll keeps it in view
							// while it is spoken.
							lvLatestContact.setItemChecked(currentIndex, true);
							lvLatestContact.smoothScrollToPosition(currentIndex);
							final String name = latestContactList.get(currentIndex).getName();
							if(name != null){
								tts.speak(name, false);
							}else{
								tts.speak(latestContactList.get(currentIndex).getNumber(), false);
							}
						}else{
							tts.speak(getString(R.string.no_recent_contacts), false);
						}
						break;

					case RemoteKey.KEY_VOLUME_UP_CLICK:
						if(latestContactList.size() != 0){

							// Moves backward; from 0 or from no selection it wraps to the last
							// row, for example index 2 of three entries.
							if(currentIndex == 0 || currentIndex == -1){
								currentIndex = latestContactList.size()-1;
							}else{
								currentIndex--;
							}
							
							lvLatestContact.setItemChecked(currentIndex, true);
							lvLatestContact.smoothScrollToPosition(currentIndex);
							final String name = latestContactList.get(currentIndex).getName();
							if(name != null){
								tts.speak(name, false);
							}else{
								tts.speak(latestContactList.get(currentIndex).getNumber(), false);
							}
						}else{
							tts.speak(getString(R.string.no_recent_contacts), false);
						}
						break;
				}
			}else if(msg.what == MSG_UPDATE_VIEW){
				mListAdapter.notifyDataSetChanged();
			}else if(msg.what == ControlService.MSG_FINISH_ACTIVITY){
				LatestContactActivity.this.finish();
			}else if(msg.what == ControlService.MSG_POWER_OFF){
				LatestContactActivity.this.finish();
			}
			return true;
		}
	}, TagHandler.LATEST_CONTACT_ACTIVITY_TAG);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_latest_contacts_view);
		
		// Whether the device locale's country is CN is passed to Tts when the instance is
		// obtained.
		boolean isInChina = getResources().getConfiguration().locale.getCountry().equals("CN");
		tts = Tts.getInstance(getApplicationContext(),isInChina); 
		
		lvLatestContact = (ListView)findViewById(R.id.layout_latest_contacts_view_lv);
		mListAdapter = new MyListAdapter();
		lvLatestContact.setAdapter(mListAdapter);
		// 为ListView指定响应点击事件的监听器对象
		lvLatestContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// A tap selects the row and dials it; the announcement is spoken only while the
				// service reports a connection, but the call is made either way.
				currentIndex = position;
				
				final String name = latestContactList.get(currentIndex).getName();
				final String number = latestContactList.get(currentIndex).getNumber();
				if(MainApplication.mService != null && MainApplication.mService.isConnected()){
					if(name != null){
						tts.speak(getString(R.string.dialing)+name, false);
					}else{
						tts.speak(getString(R.string.dialing)+number, false);
					}
				}
				
				call(number);
			}
		});
		
		btnBack = (ImageView)findViewById(R.id.layout_latest_contacts_view_iv_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onStart() {
		if(MainApplication.mService != null){
			MainApplication.mService.setActivityHandler(mHandler);
		}
		
		// Reloaded on every start so calls made while the screen was away appear; the selection
		// then starts empty.
		readLatestContacts();
		super.onStart();
	}

	/**
	 * 读取通话记录里的最近联系人
	 */
	private void readLatestContacts() {
		currentIndex = -1;
		// The selection is cleared before the list is emptied, so no checked row points past the
		// new data.
		lvLatestContact.clearChoices();
		
		latestContactList.clear();
		
		ContentResolver cr = getContentResolver();
		// Rows come newest first, so after de-duplication each contact sits at the position of its
		// most recent call.
		Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER,CallLog.Calls.CACHED_NAME}, null, null, "date desc");
		if (cur.moveToFirst()) {
			do{
				String name = cur.getString(cur.getColumnIndex(CallLog.Calls.CACHED_NAME));
				String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
				
				// Rows where both the number and the name are the literal text null are dropped.
				if(number.equals("null") && name.equals("null")){
				}else{
					ContactBean cb = new ContactBean(name, number);
					// Duplicates are found with contains, which relies on ContactBean's equals,
					// and only the first copy, the most recent one, is kept.
					if(!latestContactList.contains(cb)){
						latestContactList.add(cb);
					}
				}
			}while(cur.moveToNext());
		}
		cur.close();
		
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 拨打电话
	 * @param number 电话号码
	 */
	private void call(String number){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		// Places the call directly through a tel URI; the new-task flag lets the call screen start
		// as its own task.
		intent.setData(Uri.parse("tel:"+number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return latestContactList.size();
		}

		@Override
		public Object getItem(int position) {
			return latestContactList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The list position doubles as the row id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles the passed row view when there is one; each row shows the name, or the
			// number when no cached name exists.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.contact_list_item, null);
			}

			TextView tvNameOrNumber = ((TextView) convertView
					.findViewById(R.id.contact_list_item_tv_name));
			String name = latestContactList.get(position).getName();
			if(name != null){
				tvNameOrNumber.setText(name);
			}else{
				tvNameOrNumber.setText(latestContactList.get(position).getNumber());
			}

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters mHandler so the service no longer delivers key messages to this closed
		// screen.
		if(MainApplication.mService != null){
			MainApplication.mService.removeTagHandler(mHandler);
		}
		
	}
}
