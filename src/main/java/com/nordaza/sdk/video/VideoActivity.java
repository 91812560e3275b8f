package com.nordaza.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import unnamed.DeviceInfo;
import unnamed.EventCenter;
import unnamed.SdkUtils;
import unnamed.VideoAdPresenter;

public class VideoActivity extends Activity {
	private VideoWindow window = null;
	private VideoAdPresenter controller = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventCenter center = EventCenter.getInstance();
		// This must run before VideoWindow is built: the new VideoPlayWindow registers
		// itself, and a later clear would drop it.
		center.listeners.clear();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  

                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		SdkUtils.screenWidth = dm.widthPixels;
		SdkUtils.screenHeight = dm.heightPixels;
		SdkUtils.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without the READ_PHONE_STATE permission (always so for normal apps on recent Android)
		// getDeviceId throws, and the imei is left empty.
		try {
			SdkUtils.imei = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			SdkUtils.imei = "";
		}
		
		DeviceInfo dInfo = DeviceInfo.getInstance();
		
		dInfo.appBundleId = getPackageName();
		
		// This WebView only reads the default user agent and is destroyed at once.
		WebView web = new WebView(this);
		DeviceInfo.getInstance().userAgent = web.getSettings().getUserAgentString();
		web.destroy();
		
		window = new VideoWindow(this);
		controller = new VideoAdPresenter(window, this.getApplicationContext());
		this.controller.activity  = this;
		
		
		
		setContentView(window);
		
		// The presenter is started only after the content view is set.
		controller.handleEvent(100, null);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not close the activity by itself; the presenter
		// decides.
		if(controller != null){
			controller.handleEvent(103, null);
		}
	} 
	
	protected void onResume() {
		super.onResume();
		// The play window receives eventResume and forwards it to its listener.
		EventCenter.getInstance().dispatch(EventCenter.eventResume, null);
	};

	@Override
	protected void onDestroy() {
		if (this.controller != null) {
			// This runs only if onCreate got as far as creating the presenter.
			VideoAdPresenter.clearAd(this);
		}
		super.onDestroy();
	}
	
	protected void onPause() {
		super.onPause();
		EventCenter.getInstance().dispatch(EventCenter.eventPause, null);
	};

}
