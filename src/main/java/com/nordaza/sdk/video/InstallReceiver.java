/*
 * Watches for newly installed packages and republishes each installed package name through
 * EventCenter as an eventInstalled event. One static receiver instance is shared, so register and
 * unregister work on the same object.
 */
package com.nordaza.sdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import unnamed.EventCenter;
import unnamed.SdkUtils;

/**
 * 用来监听应用安装的广播接收器
 */

public class InstallReceiver extends BroadcastReceiver {
	private static InstallReceiver receiver = new InstallReceiver();

	public static void register(Context context) {
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI; without this data scheme the filter matches
		// none of them.
		filter.addDataScheme("package");

		context.registerReceiver(receiver, filter);
	}
	
	public static void unregister(Context context) {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught and printed here.
			context.unregisterReceiver(receiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SdkUtils.log("onReceive " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// For a package: URI the scheme-specific part is the bare package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			EventCenter.getInstance().dispatch(EventCenter.eventInstalled, packageName);
		}
	}

}
