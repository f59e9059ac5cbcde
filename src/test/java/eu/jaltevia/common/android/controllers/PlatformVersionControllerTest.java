/*
 * Checks the device information that PlatformVersionController reads against values the
 * Robolectric shadows set: screen size from the configured qualifiers, model, OS version and
 * locale, notification state, memory and battery. A second test starts an activity and waits for
 * the advertising id message, which must be sent even when no id service can answer.
 */
package eu.jaltevia.common.android.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import eu.jaltevia.common.MainPlayerNativeActivity;
import eu.jaltevia.common.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlatformVersionControllerTest {

	@Test
	@Config(qualifiers = "w400dp-h700dp-xhdpi")
	public void platformInfoIsReadFromTheDevice() {
		Context context = RuntimeEnvironment.getApplication();
		// The smaller side, 400dp, against the threshold in dp.
		assertTrue(PlatformVersionController.isTablet(context, 400, false));
		// The check is inclusive: a threshold equal to the smaller side still counts as a tablet,
		// one dp more does not.
		assertFalse(PlatformVersionController.isTablet(context, 401, false));
		assertEquals(Build.MODEL, PlatformVersionController.getModel(context));
		assertEquals(Build.VERSION.RELEASE, PlatformVersionController.getOSVersion(context));
		assertEquals("en", PlatformVersionController.getPhoneLocale(context));

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).setNotificationsEnabled(false);
		// Notification state is reported as 0 when disabled and 1 when enabled.
		assertEquals(0, PlatformVersionController.getPushNotificationsState(context));
		shadowOf(notifications).setNotificationsEnabled(true);
		assertEquals(1, PlatformVersionController.getPushNotificationsState(context));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 2048L * 1024 * 1024;
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Memory is reported in megabytes: 2048 × 1024 × 1024 bytes reads back as 2048, and 512 MB
		// free reads back as 512.
		assertEquals(2048f, PlatformVersionController.getTotalMemory(context), 0f);
		assertEquals(512f, PlatformVersionController.getFreeMemory(context), 0f);
		assertTrue(PlatformVersionController.getUsedMemory(context) > 0);

		// With no battery broadcast sent yet, the level is -1.
		assertEquals(-1f, PlatformVersionController.getBatteryLevel(context), 0f);
		// The broadcast is sticky, so it stays available after it has been sent.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
				.putExtra(BatteryManager.EXTRA_SCALE, 5).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The level is level over scale as a percentage: 3 / 5 gives 60.
		assertEquals(60f, PlatformVersionController.getBatteryLevel(context), 0.001f);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, PlatformVersionController.getBatteryStatus(context));
	}

	@Test
	public void advertisingIdReachesTheGameEvenWithoutPlayServices() throws InterruptedException {
		MainPlayerNativeActivity activity = Robolectric.buildActivity(MainPlayerNativeActivity.class).setup().get();
		PlatformVersionController.obtainAdvertisingId(activity);
		TestHost.awaitUnityMessage("Jaltevia.Util.UnityLib.NUnityProxy ExecuteByNativeCode DeviceInfo:DeviceIdFound$");
	}
}
