/*
 * Settings screen with two checkboxes that switch voice announcements on or off for incoming calls
 * and SMS. Their states are read from and saved to SettingPreferenceHelper, and the back icon
 * closes the screen.
 */
package com.ks.kscset;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import utility.SettingPreferenceHelper;

public class SettingActivity extends Activity {

	private SettingPreferenceHelper sph;

	private ImageView ivBack;

	private CheckBox cbIncoming;
	private CheckBox cbSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting);
		sph = SettingPreferenceHelper.getInstance(getApplicationContext());

		ivBack = (ImageView) this.findViewById(R.id.setting_view_iv_back);
		ivBack.setOnClickListener(mOnClickListener);

		cbIncoming = (CheckBox) findViewById(R.id.setting_cb_incoming);
		cbSms = (CheckBox) findViewById(R.id.setting_cb_sms);

		// The saved states are loaded before the listener is attached, so these calls never write
		// back.
		cbIncoming.setChecked(sph.getBoolean(SettingPreferenceHelper.KEY_INCOMING_VOICE_ON));
		cbSms.setChecked(sph.getBoolean(SettingPreferenceHelper.KEY_SMS_VOICE_ON));

		cbIncoming.setOnCheckedChangeListener(ocl);
		cbSms.setOnCheckedChangeListener(ocl);
	}

	// Saves only changes made by the user, not programmatic setChecked calls
	private CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.isPressed()) {
				String key = "";

				// Maps the checkbox id to its preference key; only these two boxes use this
				// listener.
				if (buttonView.getId() == R.id.setting_cb_incoming) {
					key = SettingPreferenceHelper.KEY_INCOMING_VOICE_ON;
				} else if (buttonView.getId() == R.id.setting_cb_sms) {
					key = SettingPreferenceHelper.KEY_SMS_VOICE_ON;
				}

				sph.writeSetting(key, isChecked);
			}
		}
	};

	/**
	 * The back icon is the only view using this listener, so the view id is ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
}
