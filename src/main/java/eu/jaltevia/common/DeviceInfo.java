/*
 * Static helpers that report device facts: SDK level, manufacturer, SIM presence, external storage
 * state, Wi-Fi connectivity and the supported OpenGL ES version. The telephony, connectivity and
 * activity queries reach their system services through UnityPlayer.currentActivity's application
 * context, so they need a running Unity activity. When a service or its data is missing, each of
 * these three returns a fixed default instead of failing.
 */
package eu.jaltevia.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class DeviceInfo {
	public static int androidVersionCode() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public static String manufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	public static boolean hasSimCard() {
		// Starts as true, so a missing telephony service still reports a SIM. Only
		// SIM_STATE_ABSENT gives false; states such as unknown or locked count as present.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) 
		{
			if (TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState()) {
				result = false; // no sim card available
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean hasSDCard() {
		// Only read-write mounted storage counts, so MEDIA_MOUNTED_READ_ONLY returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean isOnWifi() {
		boolean result = false; 
		ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) 
		{
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo returns null on devices without Wi-Fi, which then reports false.
			if (mWifi != null) 
			{
				result = mWifi.isConnected();
			}
		}
		
		return result;
	}
	
	public static int eglVersion() {
		int version = 0;
		ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		
		if (activityManager != null) 
		{
			ConfigurationInfo glInfo = activityManager.getDeviceConfigurationInfo();

			if (null != glInfo) 
			{
				// The major version sits in the upper 16 bits and the minor in the lower 16, so
				// 0x30000 is ES 3.0. It stays 0 when no configuration is available.
				version = glInfo.reqGlEsVersion;
			}
		}

		return version;
	}
	
}
