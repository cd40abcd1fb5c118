package utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;

import framework.RemoteIntent;

import java.io.File;

/**
 * 设置数据类
 * 
 */
public class SettingPreferenceHelper {

	// 提交密码时的操作按钮代码
	public final static String KEY_OK="key_ok";
	
	public final static String KEY_VOLUME="key_volume";

	public final static String  KEY_CAMERA_INFO="key_camera_info";

	public final static String KEY_FLASH_MODE="key_flash_mode";
	
	public final static String KEY_INCOMING_VOICE_ON="key_incoming_voice_on";
	public final static String KEY_SMS_VOICE_ON="key_sms_voice_on";
	
	/**
	 * SharedPreferences 文件名
	 */
	private static final String PREFERENCE_NAME = "keys";
	/**
	 * SharedPreferences 文件名路径 (under the app's data directory)
	 */
	private static final String PREFERENCE_PATH = "/shared_prefs/";
	
	/**
	 * 唯一实例
	 */
	private static SettingPreferenceHelper mInstance;
	

	private SharedPreferences preference;
	private SharedPreferences.Editor editor;

	private SettingPreferenceHelper(Context context) {
		// Defaults are written only when the file is missing from the app's data directory.
		File f = new File(context.getApplicationInfo().dataDir + PREFERENCE_PATH
				+ PREFERENCE_NAME + ".xml");
		if (!f.exists()) { // 文件不存在创建新文件 并且设定初始设置
			preference = context.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			editor = preference.edit();
			editor.putInt(KEY_OK, RemoteIntent.INTENT_LATEST_CONTACTS);
			editor.putInt(KEY_VOLUME, RemoteIntent.INTENT_CAMERA);
			editor.putInt(KEY_CAMERA_INFO,CameraInfo.CAMERA_FACING_BACK);//摄像头方向
			editor.putString(KEY_FLASH_MODE, Parameters.FLASH_MODE_AUTO);
			editor.putBoolean(KEY_INCOMING_VOICE_ON, true);
			editor.putBoolean(KEY_SMS_VOICE_ON, true);
			// commit writes synchronously, so the defaults are on disk before the first read.
			editor.commit();
		} else {
			preference = context.getSharedPreferences(PREFERENCE_NAME,
					Context.MODE_PRIVATE);
			editor = preference.edit();
		}
	}

	/**
	 * Not synchronized; the first caller's Context creates the instance and later Contexts are
	 * ignored.
	 */
	public static SettingPreferenceHelper getInstance(Context mContext) {
		if (mInstance == null) {
			mInstance = new SettingPreferenceHelper(mContext);
		}
		return mInstance;
	}

	public String getString(String key) {
		// A missing key yields the text "null", not a null reference.
		return preference.getString(key, "null");
	}

	public boolean getBoolean(String key) {
		// A missing key reads as true; getInt reads a missing key as 0.
		return preference.getBoolean(key, true);
	}

	public int getInt(String key) {
		return preference.getInt(key, 0);
	}

	/**
	 * Every write commits at once and blocks until stored.
	 */
	public void writeSetting(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void writeSetting(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void writeSetting(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}
}
