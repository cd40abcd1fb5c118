/*
 * Runs a bound Android service that ties the phone to a Bluetooth headset: A2DP connection events
 * open a GaiaLink over SPP, and messages from that link become battery levels, charger states and
 * button actions. Button clicks reach the single registered activity handler as MSG_ codes, while
 * held buttons open or close an activity chosen from saved settings. A broadcast receiver
 * announces incoming calls and SMS through Tts while a headset is connected, and an SMS body is
 * kept for five minutes so that a click can read it aloud. Activities bind, get the service
 * through the binder and register a TagHandler to receive these messages.
 */
package service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.csr.gaia.android.library.Gaia;
import com.csr.gaia.android.library.GaiaCommand;
import com.csr.gaia.android.library.GaiaLink;
import com.iflytek.tts.TtsService.Tts;
import com.ks.kscset.CameraActivity;
import com.ks.kscset.LatestContactActivity;
import com.ks.kscset.R;
import com.ks.kscset.UsualContactActivity;

import framework.RemoteIntent;
import framework.RemoteKey;
import framework.TagHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import utility.SettingPreferenceHelper;

public class ControlService extends Service {
	/**
	 * Message codes sent to mActivityHandler; MSG_BATTERY_LEVEL_GET carries a level from 0 to 4 in
	 * obj, and MSG_IN_CHARGE carries the charger value from the event.
	 */
	public final static int MSG_ON_KEY_PRESSED = 0x00000001;
	public final static int MSG_FINISH_ACTIVITY = 0x00000002;
	public final static int MSG_SPP_DISCONNECTED = 0x00000003;
	public final static int MSG_SPP_CONNECTED = 0x00000004;
	public final static int MSG_POWER_OFF = 0x00000005;
	public final static int MSG_BATTERY_LEVEL_GET = 0x00000006;
	public final static int MSG_IN_CHARGE = 0x00000007;
	public final static int MSG_CHARGE_COMPLETE = 0x00000008;

	/**
	 * Bound to the looper of the thread that constructs the service; it only drives the SMS
	 * read-aloud window.
	 */
	private Handler ownHandler = new Handler();

	/**
	 * The one activity that currently receives MSG_ codes; it is null when none is registered, and
	 * every send checks for null first.
	 */
	private TagHandler mActivityHandler;
	private boolean isSppConnected = false;
	/**
	 * True for five minutes after an SMS is announced; while it is set, an enter click reads
	 * gottedMessage instead of passing the click to the activity.
	 */
	private boolean isGotASms = false;
	/**
	 * Body of the latest announced SMS, cleared and rebuilt for each new message.
	 */
	private StringBuilder gottedMessage = new StringBuilder();

	/**
	 * Repeats the incoming-call announcement; it is replaced on each new ringing broadcast.
	 */
	private Timer ringTimer;

	private Timer batteryTimer;

	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private ControlServiceBinder binder = new ControlServiceBinder();

	private SettingPreferenceHelper spHelper;

	/**
	 * Ends the SMS read-aloud window; it is posted on ownHandler with a five-minute delay.
	 */
	private Runnable mSetFlagRunnable = new Runnable() {

		@Override
		public void run() {
			isGotASms = false;
		}
	};

	/**
	 * Handles the three broadcasts registered in onCreate: A2DP connection changes, SMS arrival
	 * and phone state changes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action
					.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(
						BluetoothProfile.EXTRA_STATE, 0);
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// On connect, the Tts audio output is refreshed or created before the control link
				// is opened to the same device address.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					if (mTts != null) {
						mTts.resetAudioTrack(false);
					} else
						mTts = Tts.getInstance(getApplicationContext(),
								isInChina);
					connectDevice(device.getAddress());
				} else {
					isSppConnected = false;
					if (mTts != null)
						mTts.resetAudioTrack(false);
				}

			} else if (action.equals(ACTION_SMS_RECEIVED)) {
				Log.e("DDDDDDDDDDDDDDD", "on sms received");

				// An SMS is announced only when this setting is on and A2DP lists a connected
				// headset; the message text itself is held back until a click.
				if (spHelper
						.getBoolean(SettingPreferenceHelper.KEY_SMS_VOICE_ON)) {
					Bundle bundle = intent.getExtras();
					if (bundle != null && isHsConnected()) {
						Object[] objs = (Object[]) bundle.get("pdus");

						// A long SMS arrives as several PDUs; their bodies are joined in order,
						// and the sender is read only from the first one.
						gottedMessage.setLength(0);

						String sender = "";

						for (int i = 0; i < objs.length; i++) {
							SmsMessage message = SmsMessage
									.createFromPdu((byte[]) objs[i]);

							if (i == 0) {
								sender = message.getDisplayOriginatingAddress();
							}

							gottedMessage.append(message.getDisplayMessageBody());

						}

						// Only the tips and the sender's contact name or number are spoken now,
						// not the body.
						StringBuilder sbMessage = new StringBuilder();
						sbMessage.append(getString(R.string.sms_tips_one));
						sbMessage.append(getNameOrNumber(sender));
						sbMessage.append(getString(R.string.sms_tips_two));

						if (mTts == null)
							mTts = Tts.getInstance(getApplicationContext(),
									true);

						mTts.speak(sbMessage.toString(), false);

						// Removing the pending reset first restarts the 5 * 60 * 1000 = 300000 ms
						// window on each new SMS, so an earlier post cannot end the new window
						// early.
						ownHandler.removeCallbacks(mSetFlagRunnable);
						isGotASms = true;
						ownHandler.postDelayed(mSetFlagRunnable,
								5 * 60 * 1000);
					}
				}
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				// Only the ringing state with a known number starts the spoken alarm; other states
				// are left to the alarm's own timer, which stops once the call stops ringing.
				if (spHelper
						.getBoolean(SettingPreferenceHelper.KEY_INCOMING_VOICE_ON)) {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String number = intent
							.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

					try {
						if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING
								&& number != null && isHsConnected()) {
							startIncomingAlarm(number);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

	};

	/**
	 * Receives the A2DP proxy requested in onCreate. A headset that was already connected before
	 * the service started sends no state-change broadcast, so the first connected device found
	 * here starts the control link.
	 */
	@SuppressLint("NewApi")
	private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			mBluetoothA2dp = (BluetoothA2dp) proxy;

			if (mBluetoothA2dp.getConnectedDevices().size() != 0) {
				BluetoothDevice device = mBluetoothA2dp.getConnectedDevices()
						.get(0);

				if (mTts == null)
					mTts = Tts.getInstance(getApplicationContext(), isInChina);
				else
					mTts.resetAudioTrack(false);

				connectDevice(device.getAddress());
			}
		}
	};

	/**
	 * Receive handler for gaiaLink; msg.what is mapped to a GaiaLink.Message with valueOf, and
	 * returning true marks each message as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (GaiaLink.Message.valueOf(msg.what)) {
			// Asks the headset to push user-action, battery-charged and charger events, then sends
			// the same command the battery timer uses, whose acknowledgement handleMessages turns
			// into a level.
			case CONNECTED: {
				try {
					gaiaLink.registerNotification(Gaia.EventId.USER_ACTION);
					gaiaLink.registerNotification(Gaia.EventId.BATTERY_CHARGED);
					gaiaLink.registerNotification(Gaia.EventId.CHARGER_CONNECTION);

					// 请求电池电压
					gaiaLink.sendCommand(10, 770);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The flag is set even when registration threw, so later battery polls still run.
				isSppConnected = true;

				if (mActivityHandler != null)
					mActivityHandler.obtainMessage(MSG_SPP_CONNECTED)
							.sendToTarget();

				break;
			}
			// Closes the link on this side too and clears isSppConnected, which lets connectDevice
			// reconnect later.
			case DISCONNECTED: {
				try {
					gaiaLink.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				isSppConnected = false;

				if (mActivityHandler != null)
					mActivityHandler.obtainMessage(MSG_SPP_DISCONNECTED)
							.sendToTarget();
				break;
			}
			// Commands and events that GaiaLink does not handle itself arrive here with a
			// GaiaCommand in msg.obj.
			case UNHANDLED:
				handleMessages(msg);
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Splits incoming commands into acknowledgements and notifications. Only a successful
	 * acknowledgement for command 770, the command the battery requests send, is acted on: its
	 * short at offset 1 becomes a level. Notifications are read only when the command id is 16387,
	 * and the event id then selects a key action, a charge-complete message or a charger-state
	 * message.
	 */
	private void handleMessages(Message msg) {
		GaiaCommand command = (GaiaCommand) msg.obj;
		int com;
		if (command.isAcknowledgement()) {
			if (command.getStatus() == Gaia.Status.SUCCESS) {
				com = command.getCommand();
				switch (com) {
				case 770:
					switchBatteryLevel(command.getShort(1));
					break;

				default:
					break;
				}

			}
		} else {
			com = command.getCommandId();
			// 通知事件
			if (com == 16387) {
				Gaia.EventId event_id = command.getEventId();
				switch (event_id) {
				case USER_ACTION:
					// The short at offset 1 holds the button code that is compared with the
					// RemoteKey constants.
					int user_action = command.getShort(1);
					switchEvent(user_action);
					break;
				case BATTERY_CHARGED:
					if (mActivityHandler != null) {
						mActivityHandler
								.obtainMessage(ControlService.MSG_CHARGE_COMPLETE)
								.sendToTarget();
					}
					break;
				case CHARGER_CONNECTION:
					if (mActivityHandler != null) {
						// The value from getShort() with no offset goes through unchanged as
						// msg.obj.
						mActivityHandler
								.obtainMessage(ControlService.MSG_IN_CHARGE,
										command.getShort())
								.sendToTarget();
					}
					break;
				default:
					break;
				}
			}
		}

	}

	private GaiaLink gaiaLink;

	private Tts mTts;

	private BluetoothAdapter adapter;

	private BluetoothSocket mBluetoothSocket;

	private InputStream is;

	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothA2dp mBluetoothA2dp;

	/**
	 * Maps the reading to a level from 0 to 4 using strict thresholds 200 apart: 3900 and 4000
	 * both give 3, 3401 gives 1, and 3400 or less gives 0. The level is boxed into msg.obj.
	 */
	private void switchBatteryLevel(int vol) {
		int level = 0;

		if (vol > 4000)
			level = 4;
		else if (vol > 3800)
			level = 3;
		else if (vol > 3600)
			level = 2;
		else if (vol > 3400)
			level = 1;
		else
			level = 0;
		
		if (mActivityHandler != null)
			mActivityHandler
					.obtainMessage(ControlService.MSG_BATTERY_LEVEL_GET,
							level).sendToTarget();
	}

	/**
	 * 读取耳机电池信息
	 */
	public void readBatteryStatus(){
		// Nothing is sent while the link is down; the reply arrives later in handleMessages, not
		// as a return value.
		if (isSppConnected) {
			try {
				gaiaLink.sendCommand(10, 770);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dispatches one button code. Clicks go to the activity, except that an enter click during the
	 * SMS window reads the saved body aloud. Holds run the action stored in settings for that
	 * button. Volume-up hold, KEY_NULL and unknown codes do nothing.
	 */
	private void switchEvent(int user_action) {
		switch (user_action) {
		case RemoteKey.KEY_NULL:
			break;
		case RemoteKey.KEY_ENTER_CLICK:
			// Clearing both the flag and the pending reset means the next click goes to the
			// activity instead of rereading the message.
			if (isGotASms) {
				isGotASms = false;
				ownHandler.removeCallbacks(mSetFlagRunnable);
				mTts.speak(gottedMessage.toString(), false);
			} else {
				if (mActivityHandler != null)
					mActivityHandler
							.obtainMessage(MSG_ON_KEY_PRESSED,
									RemoteKey.KEY_ENTER_CLICK)
							.sendToTarget();
			}
			break;
		case RemoteKey.KEY_ENTER_HOLD:
			switchIntent(spHelper.getInt(SettingPreferenceHelper.KEY_OK));
			break;
		case RemoteKey.KEY_VOLUME_DOWN_CLICK:
			if (mActivityHandler != null) {
				mActivityHandler.obtainMessage(MSG_ON_KEY_PRESSED,
						RemoteKey.KEY_VOLUME_DOWN_CLICK).sendToTarget();
			}
			break;
		case RemoteKey.KEY_VOLUME_DOWN_HOLD:
			switchIntent(spHelper
					.getInt(SettingPreferenceHelper.KEY_VOLUME));
			break;
		case RemoteKey.KEY_VOLUME_UP_CLICK:
			if (mActivityHandler != null) {
				mActivityHandler.obtainMessage(MSG_ON_KEY_PRESSED,
						RemoteKey.KEY_VOLUME_UP_CLICK).sendToTarget();
			}
			break;
		case RemoteKey.KEY_VOLUME_UP_HOLD:
			break;
		// The activity is told first; then the link is marked down and dropped, so connectDevice
		// may reconnect later.
		case RemoteKey.KEY_POWER_DOWN:
			if (mActivityHandler != null)
				mActivityHandler.obtainMessage(MSG_POWER_OFF).sendToTarget();
			isSppConnected = false;
			try {
				gaiaLink.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Set in onCreate from the locale country and passed to each Tts.getInstance call except the
	 * SMS path, which passes true.
	 */
	boolean isInChina = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// The receive handler is set before the receiver and the proxy can trigger connectDevice,
		// so CONNECTED and later messages have somewhere to go.
		gaiaLink = new GaiaLink(GaiaLink.Transport.BT_SPP);
		gaiaLink.setReceiveHandler(mHandler);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(ACTION_SMS_RECEIVED);
		filter.setPriority(1000);
		registerReceiver(receiver, filter);

		adapter = BluetoothAdapter.getDefaultAdapter();
		// The A2DP proxy arrives asynchronously in mServiceListener. mBluetoothA2dp stays null
		// until then.
		adapter.getProfileProxy(getApplicationContext(), mServiceListener,
				BluetoothProfile.A2DP);

		spHelper = SettingPreferenceHelper.getInstance(getApplicationContext());

		isInChina = getResources().getConfiguration().locale.getCountry()
				.equals("CN");

		// 定时读取电池电量信息
		batteryTimer = new Timer();

		// Runs on the Timer's own thread, not the main thread. The first run is immediate, then
		// one runs every 60 * 1000 = 60000 ms, and each sends only while the link is up.
		batteryTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isSppConnected) {
					try {
						gaiaLink.sendCommand(10, 770);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 60 * 1000);

	}

	/**
	 * Replaces any earlier handler, so only the most recently registered activity gets MSG_ codes.
	 */
	public void setActivityHandler(TagHandler mHandler) {
		this.mActivityHandler = mHandler;
	}

	public boolean isConnected() {
		return isSppConnected;
	}

	/**
	 * Undoes onCreate: it stops the broadcasts, releases the A2DP proxy, cancels both timers and
	 * closes the link.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		adapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
		batteryTimer.cancel();
		if (ringTimer != null) {
			ringTimer.cancel();
		}
		try {
			gaiaLink.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Local binding: clients get the service object itself and call its public methods directly.
	 */
	public class ControlServiceBinder extends Binder {

		public ControlService getService() {
			return ControlService.this;
		}

	}

	/**
	 * Clears the registration only when the tags match, so an activity that leaves after another
	 * has registered cannot remove the newer handler; a removal with tag 0x11 leaves a registered
	 * 0x12 handler in place.
	 */
	public void removeTagHandler(TagHandler mTagHandler) {
		if (mActivityHandler != null
				&& mTagHandler.getTag() == mActivityHandler.getTag()) {
			mActivityHandler = null;
		}
	}

	/**
	 * isSppConnected is set to true only by mHandler's CONNECTED case, so each call made before
	 * that message arrives calls connect again. Connection errors are printed, not thrown.
	 */
	public void connectDevice(String mac) {
		if (!isSppConnected) {
			if (mTts == null)
				mTts = Tts.getInstance(getApplicationContext(), isInChina);
			else
				mTts.resetAudioTrack(false);

			try {
				gaiaLink.connect(mac);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	void connectHeadSet(BluetoothHeadset mHs, BluetoothDevice device) {
		Class<?> cl = BluetoothHeadset.class;

		try {
			Method met = cl.getMethod("connect", BluetoothDevice.class);
			met.invoke(mHs, device);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeats the contact name or number followed by the incoming-call text while the phone rings.
	 * The first run comes after 2000 ms, and the period grows with the text: 10 characters give 10
	 * * 200 + 1000 = 3000 ms. A run is skipped while Tts is still playing, so repeats do not
	 * overlap.
	 */
	private void startIncomingAlarm(String number) {
		// A new ringing broadcast replaces the previous alarm rather than running two at once.
		if (ringTimer != null) {
			ringTimer.cancel();
			ringTimer = null;
		}
		
		final String text = getNameOrNumber(number)
				+ getString(R.string.incoming_call);
		final Timer timer = new Timer();
		ringTimer = timer;
		ringTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
					if (mTts != null && !mTts.isPlaying())
						mTts.speak(text, true);
				} else {
					// Timer allows cancel from inside its own task. No later runs happen. Only
					// this alarm's own timer is cancelled: ringTimer may already hold a newer one.
					timer.cancel();
				}
			}
		}, 2000, text.length() * 200 + 1000);
	}

	/**
	 * Each known code toggles one activity. If the registered handler is not that activity's, the
	 * activity starts in a new task, which a Service context requires, and its name is spoken one
	 * second later; otherwise the activity is told to finish. INTENT_NULL and unknown codes do
	 * nothing.
	 */
	private void switchIntent(int code) {
		switch (code) {
		case RemoteIntent.INTENT_NULL:

			break;
		case RemoteIntent.INTENT_CAMERA:
			if (mActivityHandler == null
					|| mActivityHandler.getTag() != TagHandler.CAMERA_ACTIVITY_TAG) {
				Intent intent = new Intent(getApplicationContext(),
						CameraActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				if (mTts != null) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mTts.speak(getString(R.string.camera), false);
						}
					}, 1000);
				}
			} else {
				mActivityHandler.obtainMessage(MSG_FINISH_ACTIVITY)
						.sendToTarget();
			}
			break;
		case RemoteIntent.INTENT_LATEST_CONTACTS:
			if (mActivityHandler == null
					|| mActivityHandler.getTag() != TagHandler.LATEST_CONTACT_ACTIVITY_TAG) {
				Intent intent = new Intent(getApplicationContext(),
						LatestContactActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mTts.speak(getString(R.string.recent_contacts), false);
					}
				}, 1000);
			} else {
				mActivityHandler.obtainMessage(MSG_FINISH_ACTIVITY)
						.sendToTarget();
			}
			break;
		case RemoteIntent.INTENT_USUAL_CONTACTS:
			if (mActivityHandler == null
					|| mActivityHandler.getTag() != TagHandler.USUAL_CONTACT_ACTIVITY_TAG) {
				Intent intent = new Intent(getApplicationContext(),
						UsualContactActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mTts.speak(getString(R.string.favourites), false);
					}
				}, 1000);
			} else {
				mActivityHandler.obtainMessage(MSG_FINISH_ACTIVITY)
						.sendToTarget();
			}
			break;
		}
	}

	/**
	 * 
	 * @param originNumber
	 *            原始字符串
	 * @return 联系人名字或者原始号码字符串
	 */
	private String getNameOrNumber(String originNumber) {
		Cursor pCur = null;

		// An 11-character number is also tried in spaced form: 12345678901 becomes 123 4567 8901,
		// with a space at index 3 and then at index 8 after the first shift.
		StringBuilder sb = new StringBuilder(originNumber);
		if (sb.length() == 11) {
			sb.insert(3, " ");
			sb.insert(8, " ");
		}

		try {
			String[] proj = { Phone.DISPLAY_NAME, Phone.NUMBER };
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String selection = Phone.NUMBER + "=? or " + Phone.NUMBER + "=?";
			String[] selectionArgs = { originNumber, sb.toString() };

			pCur = getContentResolver().query(uri, proj, selection,
					selectionArgs, null);

			// With no match, the input comes back unchanged; otherwise the first matching row's
			// display name is returned.
			if (pCur == null || pCur.getCount() == 0)
				return originNumber;
			pCur.moveToFirst();
			int nameFieldColumnIndex = pCur.getColumnIndex(Phone.DISPLAY_NAME);
			originNumber = pCur.getString(nameFieldColumnIndex);
		} finally {
			// Closes the cursor on every exit, including the early return.
			if (pCur != null)
				pCur.close();
		}

		return originNumber;
	}

	@SuppressLint("NewApi")
	private boolean isHsConnected() {
		// True when the A2DP proxy has arrived and lists any connected device.
		return mBluetoothA2dp != null && mBluetoothA2dp.getConnectedDevices().size() != 0;
	}
}
