/*
 * Checks that each DeviceInfo query reflects what the shadowed system services report. Each check
 * sets one state through a Robolectric shadow, then the opposite state, and expects the answer to
 * follow.
 */
package eu.jaltevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void deviceInfoReadsTheDeviceThroughTheGamesActivity() {
		// The activity is set up before any query, and everything DeviceInfo returns is read after
		// this point.
		Robolectric.buildActivity(MainPlayerNativeActivity.class).setup();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(Build.VERSION.SDK_INT, DeviceInfo.androidVersionCode());
		assertEquals(Build.MANUFACTURER, DeviceInfo.manufacturer());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(DeviceInfo.hasSimCard());
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(DeviceInfo.hasSimCard());

		// A card that is mounted read-only counts as no SD card. Only MEDIA_MOUNTED gives true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(DeviceInfo.hasSDCard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(DeviceInfo.hasSDCard());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network gives true. Clearing the Wi-Fi entry to null gives false.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(DeviceInfo.isOnWifi());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(DeviceInfo.isOnWifi());

		ConfigurationInfo gl = new ConfigurationInfo();
		// The value written into the configuration must come back from eglVersion unchanged.
		gl.reqGlEsVersion = 0x00030000;
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		assertEquals(0x00030000, DeviceInfo.eglVersion());
	}
}
