/*
 * Main screen for assigning two hardware keys (OK and volume) to three action slots (latest
 * contacts, remote camera, usual contacts), opening each action's screen, connecting to a paired
 * Bluetooth device through the shared ControlService, and offering app updates. Key assignments
 * are read from SettingPreferenceHelper into keyData, shown by KeyAdapter, and written back by
 * saveData after every drag-and-drop. Service status and update progress both arrive as messages
 * to mHandler. The update path checks on a worker thread, downloads on another, and installs only
 * an archive whose package name and signatures match this app.
 */
package com.ks.kscset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import framework.RemoteIntent;
import framework.TagHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import service.ControlService;

import utility.SettingPreferenceHelper;

public class MainActivity extends Activity {

    SettingPreferenceHelper spHelper;

    /**
     * Three slots, in order latest contacts (0), remote camera (1) and usual contacts (2); each
     * holds the drawable id of the key assigned to that slot, or 0 when no key is assigned.
     */
    ArrayList<Integer> keyData = null;

    DragSortListView dslKey;

    LinearLayout llLatestContact;
    LinearLayout llRemoteCamera;
    LinearLayout llUsualContact;
    private ImageView ivSetting;

    ImageView ivBack;
    TextView tvExit;
    ImageView ivConnect;
    ImageView ivBattery;

    /**
     * Indexed directly by the level carried in MSG_BATTERY_LEVEL_GET, so level 0 shows battery_one
     * and level 4 shows battery_five.
     */
    private final int BATTERY_IMAGES[] = new int[] { R.drawable.battery_one,
            R.drawable.battery_two, R.drawable.battery_three,
            R.drawable.battery_four, R.drawable.battery_five };

    private AlertDialog dialogSelectDevice;

    /**
     * Backing list for mDeviceAdapter; each map has "localname", shown in the row, and "address",
     * passed to the service on selection. It is refilled in place on each connect tap so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<HashMap<String, String>> deviceList;

    private SimpleAdapter mDeviceAdapter;

    private BluetoothAdapter mBluetoothAdapter;

    private static final int REQ_TTS_STATUS_CHECK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Must run before any connect tap, because that handler refills deviceList and shows
        // dialogSelectDevice, both created here.
        initialDialog();

        spHelper = SettingPreferenceHelper.getInstance(getApplicationContext());

        // Needs spHelper, so it has to follow getInstance.
        setKeyData();

        dslKey = (DragSortListView) this.findViewById(R.id.main_dslv_key);
        ivConnect = (ImageView) this.findViewById(R.id.main_iv_connect);

        // Dragging starts on touch-down over the key icon inside a row.
        DragSortController dsc = new DragSortController(dslKey,
                R.id.key_item_iv_key, DragSortController.ON_DOWN, 1);

        dslKey.setFloatViewManager(dsc);

        mKeyAdapter = new KeyAdapter();

        // The adapter is also the drop listener, so one object both reorders keyData and redraws
        // the list.
        dslKey.setDropListener(mKeyAdapter);
        dslKey.setAdapter(mKeyAdapter);

        llLatestContact = (LinearLayout) this
                .findViewById(R.id.main_ll_latest_contact_title);
        llRemoteCamera = (LinearLayout) this
                .findViewById(R.id.main_ll_remote_camera_title);
        llUsualContact = (LinearLayout) this
                .findViewById(R.id.main_ll_usual_contacts_title);

        llLatestContact.setOnClickListener(mOnClickListener);
        llRemoteCamera.setOnClickListener(mOnClickListener);
        llUsualContact.setOnClickListener(mOnClickListener);

        ivSetting = (ImageView) this.findViewById(R.id.main_iv_setting);

        ivBack = (ImageView) this.findViewById(R.id.main_iv_back);
        tvExit = (TextView) this.findViewById(R.id.main_tv_exit);

        ivBattery = (ImageView) findViewById(R.id.main_iv_battery);
        ivBattery.setOnClickListener(mOnClickListener);

        tvExit.setOnClickListener(mOnClickListener);

        ivBack.setOnClickListener(mOnClickListener);
        ivConnect.setOnClickListener(mOnClickListener);
        ivSetting.setOnClickListener(mOnClickListener);

        // While the service is still unbound, the listener attaches mHandler and sets the connect
        // icon once binding finishes; otherwise onStart does that work.
        if (MainApplication.mService == null) {
            ((MainApplication) this.getApplication())
                    .setServiceBoundListener(mBindListener);
        }

        // Runs on every creation; it returns without a request when there is no network or no
        // mounted external storage.
        checkUpdate();
    }

    /**
     * Reads the action code stored for each key and places that key's icon in the matching slot;
     * for example, KEY_OK stored as INTENT_CAMERA puts ic_key_ok at index 1. Slots that no key
     * maps to keep 0. The three-slot list is created only on the first call.
     */
    private void setKeyData() {
        int keyOkIntent = spHelper.getInt(SettingPreferenceHelper.KEY_OK);
        int keyVolumeIntent = spHelper.getInt(SettingPreferenceHelper.KEY_VOLUME);

        if (keyData == null) {
            keyData = new ArrayList<Integer>();
            keyData.add(0);
            keyData.add(0);
            keyData.add(0);
        }

        keyData.set(getIndexByIntent(keyOkIntent), R.drawable.ic_key_ok);
        keyData.set(getIndexByIntent(keyVolumeIntent), R.drawable.ic_key_volume);
    }

    /**
     * Builds the device picker once: a ListView bound to deviceList through a SimpleAdapter that
     * maps "localname" to the row's text view. Picking a row closes the dialog and asks the
     * service to connect to that row's "address"; if the service is not bound, the pick only
     * closes the dialog.
     */
    void initialDialog() {
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView lv = new ListView(this);
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lv.setLayoutParams(lvLp);
        lv.setFadingEdgeLength(0);
        deviceList = new ArrayList<HashMap<String, String>>();
        mDeviceAdapter = new SimpleAdapter(this, deviceList,
                R.layout.select_device_item, new String[] { "localname" },
                new int[] { R.id.select_device_item_tv_name });

        lv.setAdapter(mDeviceAdapter);
        ll.addView(lv);

        dialogSelectDevice = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_device))
                .setView(ll)
                .setNegativeButton(getString(R.string.cancle),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        }).create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                dialogSelectDevice.cancel();
                if (MainApplication.mService != null) {
                    MainApplication.mService.connectDevice(deviceList
                            .get(position).get("address"));
                }
            }
        });

    }

    // Maps a stored key action code to its slot in the key list
    int getIndexByIntent(int intent) {
        // Stays -1 for any code other than the three actions handled below.
        int index = -1;
        switch (intent) {
        case RemoteIntent.INTENT_CAMERA:
            index = 1;
            break;
        case RemoteIntent.INTENT_LATEST_CONTACTS:
            index = 0;
            break;
        case RemoteIntent.INTENT_USUAL_CONTACTS:
            index = 2;
            break;
        }

        return index;
    }

    /**
     * Attaches mHandler every time the activity starts, not only at creation. Here
     * ic_connect_normal marks a live link and ic_connect_clicked a disconnected one, as in every
     * other handler in this class. A battery read is requested only when connected, and its result
     * comes back as MSG_BATTERY_LEVEL_GET.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (MainApplication.mService != null) {
            MainApplication.mService.setActivityHandler(mHandler);
        }

        if (MainApplication.mService != null) {
            if (MainApplication.mService.isConnected()) {
                ivConnect.setImageResource(R.drawable.ic_connect_normal);
                MainApplication.mService.readBatteryStatus();
            } else {
                ivConnect.setImageResource(R.drawable.ic_connect_clicked);
            }
        }
    }

    /**
     * For each slot that holds a key icon, stores that slot's action under the key's preference
     * name. For example, after ic_key_volume is dragged into slot 0, it writes KEY_VOLUME =
     * INTENT_LATEST_CONTACTS. Empty slots (0) write nothing.
     */
    private void saveData() {
        int drawableLatestContact = keyData.get(0);
        int drawableRemoteCamera = keyData.get(1);
        int drawableUsualContact = keyData.get(2);
        if (drawableLatestContact != 0) {
            spHelper.writeSetting(getKeyByDrawable(drawableLatestContact), RemoteIntent.INTENT_LATEST_CONTACTS);

        }

        if (drawableRemoteCamera != 0) {
            spHelper.writeSetting(getKeyByDrawable(drawableRemoteCamera), RemoteIntent.INTENT_CAMERA);
        }

        if (drawableUsualContact != 0) {
            spHelper.writeSetting(getKeyByDrawable(drawableUsualContact), RemoteIntent.INTENT_USUAL_CONTACTS);
        }
    }

    /**
     * Reverses the icon placement in setKeyData by mapping a key icon back to its preference name;
     * any other drawable gives the empty string.
     */
    String getKeyByDrawable(int drawable) {
        String result = "";
        switch (drawable) {
        case R.drawable.ic_key_ok:
            result = SettingPreferenceHelper.KEY_OK;
            break;
        case R.drawable.ic_key_volume:
            result = SettingPreferenceHelper.KEY_VOLUME;
            break;
        }
        return result;
    }

    /**
     * Shows keyData as list rows and applies drag-and-drop reordering to it. getItem and getItemId
     * carry no data, so rows are identified only by position.
     */
    private class KeyAdapter extends BaseAdapter implements
            DragSortListView.DropListener {

        @Override
        public int getCount() {
            return keyData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.key_item, null);
            ImageView iv = (ImageView) v.findViewById(R.id.key_item_iv_key);

            // A slot holding 0 keeps whatever image the row layout defines.
            if (keyData.get(position) != 0) {
                iv.setImageResource(keyData.get(position));
            }

            return v;
        }

        /**
         * Moves the entry by removing it and reinserting it, which shifts the entries in between.
         * For example, dropping from 0 to 2 turns [ok, volume, 0] into [volume, 0, ok]. The new
         * positions are saved before the redraw. A drop onto the same position does nothing.
         */
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                int data = keyData.remove(from);
                keyData.add(to, data);
                saveData();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes both ControlService status codes and this activity's own update codes. The worker
     * threads in checkUpdate and getFileFromServer post here instead of changing views themselves.
     */
    private TagHandler mHandler = new TagHandler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == ControlService.MSG_SPP_CONNECTED) {
                ivConnect.setImageResource(R.drawable.ic_connect_normal);
            } else if (msg.what == ControlService.MSG_SPP_DISCONNECTED) {
                ivConnect.setImageResource(R.drawable.ic_connect_clicked);
                // The battery level is unknown once the link drops, so the icon is reset.
                ivBattery.setImageResource(R.drawable.battery_unkown);
            } else if (msg.what == MSG_ON_SHOW_DIALOG) {
                showUpdateDialog();
            } else if (msg.what == MSG_ON_DOWNLOAD_COMPLETE) {
                // Must name the same file that getFileFromServer writes into the external storage
                // "Kiss" folder.
                String fName = "cleanclick";
                String sPath = Environment.getExternalStorageDirectory()
                        .toString() + "/Kiss/" + fName + ".apk";
                File file = new File(sPath);

                // The archive goes to the installer only if it exists and passes hasOwnSignature.
                if (file.exists() && hasOwnSignature(file)) {
                    installApk(file);
                }

            } else if (msg.what == MSG_ON_DOWNLOAD_FAILED) {
                Toast.makeText(MainActivity.this, R.string.download_failed,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == ControlService.MSG_POWER_OFF) {
                ivConnect.setImageResource(R.drawable.ic_connect_clicked);
            } else if (msg.what == ControlService.MSG_BATTERY_LEVEL_GET) {
                // msg.obj must be an Integer from 0 to 4 to index BATTERY_IMAGES.
                ivBattery
                        .setImageResource(BATTERY_IMAGES[((Integer) msg.obj)
                                .intValue()]);
            }

            return true;
        }
    }, TagHandler.MAIN_ACTIVITY_TAG);

    /**
     * Update-flow codes sent to mHandler alongside ControlService codes. The if-else chain tests
     * the service codes first, so these values must differ from them.
     */
    private static final int MSG_ON_SHOW_DIALOG = 17;
    private static final int MSG_ON_DOWNLOAD_COMPLETE = 18;
    private static final int MSG_ON_DOWNLOAD_FAILED = 19;

    /**
     * One listener dispatching on view id. The three slot titles and the settings icon open their
     * screens with slide animations, back and exit both call onBackPressed, and the connect icon
     * opens the device picker.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.main_ll_latest_contact_title:
                Intent intent1 = new Intent(getApplicationContext(),
                        LatestContactActivity.class);
                startActivity(intent1);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.main_ll_remote_camera_title:
                Intent intent2 = new Intent(getApplicationContext(),
                        CameraActivity.class);
                startActivity(intent2);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;

            case R.id.main_ll_usual_contacts_title:
                Intent intent3 = new Intent(getApplicationContext(),
                        UsualContactActivity.class);
                startActivity(intent3);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                break;
            case R.id.main_iv_setting:
                Intent intent4 = new Intent(getApplicationContext(),
                        SettingActivity.class);
                startActivity(intent4);
                overridePendingTransition(R.anim.push_bottom_in,
                        R.anim.push_top_out);
                break;
            case R.id.main_iv_back:
                onBackPressed();
                break;
            case R.id.main_tv_exit:
                onBackPressed();
                break;
            case R.id.main_iv_connect:

                // The picker opens only when the service is bound and not already connected;
                // otherwise the tap does nothing.
                if (MainApplication.mService != null
                        && !MainApplication.mService.isConnected()) {

                    if (deviceList != null) {
                        deviceList.clear();
                    } else {
                        deviceList = new ArrayList<HashMap<String, String>>();
                    }

                    // Lists only devices already paired; no discovery is run here.
                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
                            .getBondedDevices();

                    for (BluetoothDevice device : bondedDevices) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("localname", device.getName());
                        map.put("address", device.getAddress());
                        deviceList.add(map);
                    }

                    // Notifies the adapter after the refill so the dialog shows the current set.
                    mDeviceAdapter.notifyDataSetChanged();
                    dialogSelectDevice.show();
                }
                break;
            }
        }
    };

    /**
     * Called by MainApplication when binding completes. It attaches the handler and sets the
     * connect icon like onStart, but does not request a battery reading.
     */
    private MainApplication.ServiceBindListener mBindListener = new MainApplication.ServiceBindListener() {

        @Override
        public void onServiceBound() {
            MainApplication.mService.setActivityHandler(mHandler);
            if (MainApplication.mService.isConnected()) {
                ivConnect.setImageResource(R.drawable.ic_connect_normal);
            } else {
                ivConnect.setImageResource(R.drawable.ic_connect_clicked);
            }
        }
    };

    KeyAdapter mKeyAdapter;

    /**
     * Download starts downLoadApk; Cancel only closes the dialog.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.update));
        builder.setMessage(getString(R.string.update_tips));
        builder.setPositiveButton(getString(R.string.download),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoadApk();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Needs an active network, and mounted external storage because the download is saved there;
     * otherwise it returns quietly. On a worker thread it POSTs a fixed form field, reads the
     * whole reply as one JSON object, and compares its "revision" integer with this package's
     * versionCode. Only a strictly higher revision posts MSG_ON_SHOW_DIALOG. Any network, parse or
     * missing-field error is printed and ignored, so no dialog appears.
     */
    void checkUpdate() {
        if (checkNetWork()) {
            boolean flag = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (flag) {
                final StringBuilder sbData = new StringBuilder();
                sbData.append("company=KISS");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(
                                    "http://www.updates.example/fsn/gatewayCheckRevison.php");
                            HttpURLConnection huc = (HttpURLConnection) url
                                    .openConnection();
                            huc.setRequestMethod("POST");
                            huc.setDoOutput(true);
                            huc.setDoInput(true);
                            OutputStream oa = huc.getOutputStream();
                            oa.write(sbData.toString().getBytes());
                            oa.flush();
                            BufferedReader ir = new BufferedReader(
                                    new InputStreamReader(huc.getInputStream()));
                            String d;
                            StringBuilder st = new StringBuilder();
                            while ((d = ir.readLine()) != null) {
                                st.append(d);
                            }
                            ir.close();
                            oa.close();
                            huc.disconnect();
                            JSONObject obj = new JSONObject(st.toString());
                            int serverVersionCode = obj.getInt("revision");
                            if (serverVersionCode > getVersionCode()) {
                                mHandler.obtainMessage(MSG_ON_SHOW_DIALOG)
                                        .sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).start();
            }
        }
    }

    /**
     * Checks only that some active network is reported; it does not test that network's connection
     * state.
     */
    boolean checkNetWork() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows a horizontal progress dialog that an outside touch cannot close, then downloads on a
     * new thread. getFileFromServer both advances and dismisses the dialog.
     */
    private void downLoadApk() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.downloading));
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    getFileFromServer(
                            "http://www.updates.example/fsn/apk/download.php?id=429491",
                            pd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The installed package's versionCode, which is compared against the server's "revision".
     */
    int getVersionCode() throws Exception {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        return packInfo.versionCode;
    }

    /**
     * Streams the response in 1 KB chunks to cleanclick.apk in the external storage "Kiss" folder,
     * setting the progress bar to the running byte total. The bar's maximum comes from
     * Content-Length, which is -1 when the server omits it. On success it posts
     * MSG_ON_DOWNLOAD_COMPLETE, which leads to the signature check and install. Any exception
     * dismisses the dialog and posts MSG_ON_DOWNLOAD_FAILED, which shows a toast.
     */
    void getFileFromServer(String path, ProgressDialog pd) {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/Kiss", "cleanclick.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                pd.setProgress(total);
            }

            mHandler.obtainMessage(MSG_ON_DOWNLOAD_COMPLETE).sendToTarget();
            pd.dismiss();
            fos.close();
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            pd.dismiss();
            mHandler.obtainMessage(MSG_ON_DOWNLOAD_FAILED).sendToTarget();
        }
    }

    /**
     * Reads the archive's package info with signatures. It accepts the archive only if it declares
     * this app's package name and its signature array equals the installed app's element by
     * element, in order. Missing info, no signatures, a different name, or any exception gives
     * false.
     */
    private boolean hasOwnSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(
                    file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the file to the system installer through ACTION_VIEW with the APK MIME type; the user
     * confirms the install there.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
