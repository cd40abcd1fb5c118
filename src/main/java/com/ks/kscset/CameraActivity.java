/*
 * Full-screen portrait camera screen that previews from the rear or front camera and saves each
 * captured JPEG to external storage, registering it with the media store. The preview
 * SurfaceView's callback opens and configures the camera through openCamera, and the same
 * configuration runs again on surface changes, camera switches and flash changes. A shot runs from
 * shutter click, through autofocus for the rear camera, to the jpeg callback, which saves on a
 * worker thread and restarts the preview; isPreview and isTakingPicture gate the shutter between
 * these steps. Remote key messages reaching mHandler can press the shutter or close the screen,
 * and the camera choice and flash mode persist through SettingPreferenceHelper.
 */
package com.ks.kscset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import framework.RemoteKey;
import framework.TagHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import service.ControlService;

import ui.StateImageView;

import utility.SettingPreferenceHelper;

public class CameraActivity extends Activity {
	
	private Camera camera;
	private SurfaceView svPreview;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceCallback mCallback;
	private ImageView btnShutter;
	
	private StateImageView sivFlashMode;//闪光灯模式
	private String flashMode;
	private ImageView ivSwitch;//摄像头切换
	
	/**
	 * Timestamp pattern used as the picture file name and media title, with one-second resolution.
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
	private PowerManager.WakeLock wakeLock;
	
	private int cameraInfo;//当前打开的摄像头 0后置  1前置
	private boolean isTakingPicture = false;//手机当前是否正在拍照
	/**
	 * Set to true only by openCamera and cleared by changeCamera; the shutter ignores clicks while
	 * it is false.
	 */
	private boolean isPreview = false;//手机是否处于预览状态
	
	private SettingPreferenceHelper sph;
	/**
	 * Screen height divided by width, computed in onCreate; camera sizes are compared against it
	 * as width/height because the display is rotated 90 degrees.
	 */
	private double targetRatio;
	
	/**
	 * Registered with the service in onStart and removed in onDestroy. For MSG_ON_KEY_PRESSED, obj
	 * carries an Integer key code: an enter click runs the shutter button's own click handling,
	 * while an enter hold or volume-down hold closes the screen, as do the finish and power-off
	 * messages.
	 */
	private TagHandler mHandler = new TagHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == ControlService.MSG_ON_KEY_PRESSED){
				int keyCode = (Integer)msg.obj;
				if(keyCode == RemoteKey.KEY_ENTER_CLICK){
					if(camera != null){
						
						btnShutter.performClick();
						
					}
				}else if(keyCode == RemoteKey.KEY_ENTER_HOLD
						|| keyCode == RemoteKey.KEY_VOLUME_DOWN_HOLD){
					CameraActivity.this.finish();
				}
			}else if(msg.what == ControlService.MSG_FINISH_ACTIVITY){
				CameraActivity.this.finish();
			}else if(msg.what == ControlService.MSG_POWER_OFF){
				CameraActivity.this.finish();
			}
			return true;
		}
	}, TagHandler.CAMERA_ACTIVITY_TAG);
	
	/**
	 * Indexed by the level from flashModeToLev: 0 auto, 1 off, 2 on.
	 */
	private int[] drawables = new int[]{
		R.drawable.flash_auto,//自动闪光灯
		R.drawable.flash_closed,//关闭闪光灯
		R.drawable.flash_open//开启闪光灯
	};
	
	
	/**
	 * Used only for the rear camera. The picture is taken whether or not focusing succeeded; if
	 * takePicture throws, the busy flag is cleared so the shutter works again.
	 */
	private Camera.AutoFocusCallback afc = new Camera.AutoFocusCallback() {
		/**
		 * 对焦完成时拍照
		 */
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try{
				camera.takePicture(shutter, raw, jpeg);
			}catch(Exception e){
				e.printStackTrace();
				isTakingPicture = false;
			}
		}
	};
	/**
	 * 快门声音回调，一般用来播放魔性的照相声音。
	 */
	private Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			
		}
	};
	/**
	 * 回调图像源数据，一般用来保存照相生成的原始图片。
	 */
	private Camera.PictureCallback raw = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	/**
	 * 
    * 回调压缩图像，一般用来保存压缩处理过的图像。
	 */
	private Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		// The camera stops previewing after a capture, so the preview is restarted here once the
		// data has been handed to the save thread.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			savePhoto(data);
			isTakingPicture = false;
			try{
				camera.startPreview();
			}catch(Exception e){	
				e.printStackTrace();
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		
		// The saved camera index and flash mode are read before the views are bound, because
		// sivFlashMode and openCamera both depend on them.
		sph = SettingPreferenceHelper.getInstance(getApplicationContext());
		cameraInfo = sph.getInt(SettingPreferenceHelper.KEY_CAMERA_INFO);
		flashMode = sph.getString(SettingPreferenceHelper.KEY_FLASH_MODE);
		
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CameraActivity");
		
		ivSwitch = (ImageView)findViewById(R.id.camera_btn_camera_switch);
		sivFlashMode = (StateImageView)findViewById(R.id.camera_siv_flash_mode);
		sivFlashMode.setData(drawables, flashModeToLev(flashMode));
		
		// With a single camera the switch button is hidden, so changeCamera cannot be reached from
		// the UI.
		if(Camera.getNumberOfCameras() < 2){
			ivSwitch.setVisibility(View.GONE);
		}
		
		Point point = new Point();
		getWindow().getWindowManager().getDefaultDisplay().getSize(point);
		
		//获取控件
		svPreview = (SurfaceView)findViewById(R.id.camera_sv);
		btnShutter = (ImageView)findViewById(R.id.camera_iv_play);
		
		// For a 1080x1920 display, targetRatio is 1920/1080 ≈ 1.778 and the preview is laid out
		// 1080 wide by about 1080*1.778 = 1920 tall, filling the screen.
		targetRatio = (double)point.y/point.x;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(point.x,(int)(point.x * targetRatio));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		
		svPreview.setLayoutParams(lp);
		
		mCallback = new SurfaceCallback();
		//获取Holder对象
		mSurfaceHolder = svPreview.getHolder();
		//为mSurfaceHolder添加回调
		mSurfaceHolder.addCallback(mCallback);
		
		btnShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click is ignored while a capture is pending or before openCamera has started
				// the preview. The front camera captures immediately; the rear camera focuses
				// first and captures in afc.
				if(!isTakingPicture && isPreview){
					
					isTakingPicture = true;
					
					if(cameraInfo == 1){
						//前置摄像头
						try{
							camera.takePicture(shutter, raw, jpeg);
						}catch(Exception e){
							e.printStackTrace();
							isTakingPicture = false;
						}
					}else{
						//后置摄像头
						camera.autoFocus(afc);
					}
				}
			}
		});
		ivSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCamera();
			}
		});
		// The view advances its own level first; that level is then mapped back to a mode string,
		// saved, and applied to the open camera.
		sivFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sivFlashMode.startAnimation();
				flashMode = LevToFlashMode(sivFlashMode.getCurrentLev());
				
				sph.writeSetting(SettingPreferenceHelper.KEY_FLASH_MODE,flashMode);
				
				changeFlashMode();
			}
		});
	}
	
	/**
	 * Maps a mode string to the drawables index; an unrecognised string gives -1.
	 */
	int flashModeToLev(String st) {  
        if (st.equals("auto")) {  
            return 0;  
        }
        else if (st.equals("on")) {  
            return 2;  
        }
        else if (st.equals("off")) {  
            return 1;  
        } else {  
            return -1;  
        }  
    }  
	
	/**
	 * Inverse of flashModeToLev; any level outside 0 to 2 falls back to auto.
	 */
	String LevToFlashMode(int lev) {  
        switch (lev) {  
        case 0:  
            return "auto"; 
        case 1:  
            return "off"; 
        case 2:  
            return "on";  
        default:  
            return "auto";  
        }  
    }  
	@Override
	protected void onStart() {
		super.onStart();
		Log.e("DDDDDDDDDDDDDD", "on start");
		// Routes the service's key and lifecycle messages to mHandler while this screen is shown;
		// when no service is set, nothing is registered.
		if(MainApplication.mService != null){
			MainApplication.mService.setActivityHandler(mHandler);
		}
	}
	
	//保存图片
	private void savePhoto(final byte[] data) {
		// Writes on a new thread so the camera callback returns at once. Nothing is saved when
		// external storage is not mounted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//获取当前SD卡的物理状态
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				if (sdCardExist) {
					//获取扩展储存设备外存的文件目录的文件对象   sdcard的绝对路径
					File sdDir = Environment.getExternalStorageDirectory();
					Date date = new Date();
					String picName = sf.format(date);
					// Pictures go to Kiss/picture under the external storage root, and the
					// directory is created on first use.
					File file1 = new File(sdDir.getAbsolutePath()+"/Kiss/picture");
					if(!file1.exists()){
						file1.mkdirs();
					}
					File file = new File(sdDir.getAbsolutePath()
							+ "/Kiss/picture/" + picName +".jpg");
					
					// An existing file with the same name is opened and overwritten. IO failures
					// are printed, and in that case the media store entry is skipped.
					try {
						if (!file.exists())
							file.createNewFile();
						
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(data);
							fos.flush();
						} finally {
							fos.close();
						}
						
						// Registers the file with the media store under raw column names so
						// gallery apps can list it; the orientation matches the JPEG rotation set
						// in openCamera, 270 for the front camera and 90 for the rear.
						ContentResolver re = getContentResolver();
						Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						
						ContentValues v = new ContentValues();
						v.put("datetaken",System.currentTimeMillis());
						v.put("title", picName);
						v.put("_display_name",picName);
						v.put("mime_type","image/jpeg");
						v.put("_data", file.getAbsolutePath());
						v.put("_size",data.length);
						if(cameraInfo == 1){
							//前置
							v.put("orientation",270);
						}else{
							v.put("orientation",90);
						}
						
						re.insert(localUri, v);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(camera != null){
			camera.release();
		}
	}
	/**
	 * Ties the camera's lifetime to the preview surface: opened when it is created, reconfigured
	 * on every size or format change, released when it is destroyed.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		/**
		 * 初始化
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			openCamera();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
			// Reapplies rotation, flash mode, preview and picture sizes and JPEG quality each time
			// the surface changes, then restarts the preview.
			if(camera != null){
				camera.setDisplayOrientation(90);
				Camera.Parameters pr = camera.getParameters();
				if(pr.getSupportedFlashModes() != null){
					if(pr.getSupportedFlashModes().contains(flashMode)){
						pr.setFlashMode(flashMode);
					}
				}
					
				List<Camera.Size> sizes = pr.getSupportedPreviewSizes();
				Camera.Size optimalSize = getOptimalPreviewSize(sizes, targetRatio);
				Camera.Size optimalPsize = getOptimalPictureSize(pr.getSupportedPictureSizes(),targetRatio);
				pr.setPictureFormat(ImageFormat.JPEG);
				// Requests the highest JPEG quality through the raw parameter key.
				pr.set("jpeg-quality", 100);
				
				pr.setPreviewSize(optimalSize.width, optimalSize.height);
				pr.setPictureSize(optimalPsize.width, optimalPsize.height);
				camera.setParameters(pr);
				camera.startPreview();
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera is released with its surface, and a capture in progress ends with it.
			// surfaceCreated opens it again.
			if(camera != null){
				camera.release();
				camera = null;
				isTakingPicture = false;
			}
		}
	}
	
	/**
	 * 改变摄像头
	 */
	private void changeCamera(){
		// Toggles between camera index 0 and 1 and saves the choice so the same camera opens next
		// time.
		if(cameraInfo == 1){
			cameraInfo = 0;
		}else{
			cameraInfo = 1;
		}
		sph.writeSetting(SettingPreferenceHelper.KEY_CAMERA_INFO,cameraInfo);
		
		// The old camera must be stopped and released before another is opened, since only one
		// Camera can be held at a time. A capture in progress ends with it.
		if(camera != null){
			isPreview = false;
			isTakingPicture = false;
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		openCamera();
	}
	
	/**
	 * 改变闪光灯模式
	 */
	private void changeFlashMode(){
		// Applies the new mode only if the camera lists it as supported; otherwise the parameters
		// are written back unchanged.
		if(camera != null){
			Camera.Parameters pr = camera.getParameters();
			if(pr.getSupportedFlashModes() != null){
				if(pr.getSupportedFlashModes().contains(flashMode)){
					pr.setFlashMode(flashMode);
				}
			}
			camera.setParameters(pr);
		}
	}
	
	/**
	 * 打开摄像头
	 */
	void openCamera(){
		// Reuses a camera that is already open, so a repeated call does not try to open a second
		// one.
		if(camera == null){
			camera = Camera.open(cameraInfo);
		}
		// The display is rotated 90 degrees for portrait, and setRotation below tags saved JPEGs
		// with 270 for the front camera and 90 for the rear.
		camera.setDisplayOrientation(90);
		Camera.Parameters pr = camera.getParameters();
		List<Camera.Size> sizes = pr.getSupportedPreviewSizes();
		Camera.Size optimalSize = getOptimalPreviewSize(sizes, targetRatio);
		Camera.Size optimalPsize = getOptimalPictureSize(pr.getSupportedPictureSizes(),targetRatio);
		
		if(pr.getSupportedFlashModes() != null){
			if(pr.getSupportedFlashModes().contains(flashMode)){
				pr.setFlashMode(flashMode);
			}
		}
		
		pr.setPictureFormat(ImageFormat.JPEG);
		
		if(cameraInfo == 1){
			//前置
			pr.setRotation(270);
		}else{
			pr.setRotation(90);
		}
		
		pr.set("jpeg-quality", 100);
		
		pr.setPreviewSize(optimalSize.width, optimalSize.height);
		pr.setPictureSize(optimalPsize.width, optimalPsize.height);
		
		camera.setParameters(pr);
		try {
			// Binds the preview to the SurfaceHolder; a failure is only printed, and the preview
			// is still started.
			camera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		isPreview = true;
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters mHandler so the service stops sending messages to this finished screen.
		super.onDestroy();
		if(camera != null){
			camera.release();
			camera = null;
		}
		
		if(MainApplication.mService != null){
			MainApplication.mService.removeTagHandler(mHandler);
		}
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the wake lock taken in onResume, so the screen is held on only while this
		// screen is in the foreground.
		wakeLock.release();
	}
	
	/**
	 * Returns the first size in list order whose width/height is within 0.001 of targetRatio; with
	 * a target of 1.778, a 1920x1080 size gives 1.7778 and is taken. If none matches, the
	 * largest-area size is returned, and as a side effect svPreview is resized to screen width by
	 * width*ratio: a 1600x1200 fallback on a 1080-wide screen gives a 1080x1440 preview.
	 */
	@SuppressLint("NewApi")
	public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
		final double ASPECT_TOLERANCE = 0.001;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			optimalSize = size;
			break;
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			long maxArea = 0;
			for (Camera.Size size : sizes) {
				final long area = size.width * size.height;
				if (area > maxArea) {
					optimalSize = size;
					maxArea = area;
				}
			}
			double ratio = (double) optimalSize.width/optimalSize.height;
			
			Point point = new Point();
			getWindow().getWindowManager().getDefaultDisplay().getSize(point);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(point.x,(int)(point.x * ratio));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			svPreview.setLayoutParams(lp);
		}

		return optimalSize;
	}
	
	/**
	 * Same selection as getOptimalPreviewSize but resizes no view; a null list gives null.
	 */
	@SuppressLint("NewApi")
	public Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio) {
		final double ASPECT_TOLERANCE = 0.001;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			optimalSize = size;
			break;
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			long maxArea = 0;
			for (Camera.Size size : sizes) {
				final long area = size.width * size.height;
				if (area > maxArea) {
					optimalSize = size;
					maxArea = area;
				}
			}
		}

		return optimalSize;
	}

	@Override
	protected void onResume() {
		// Keeps the display awake while in the foreground, paired with the release in onPause.
		wakeLock.acquire();
		super.onResume();
	}
}
