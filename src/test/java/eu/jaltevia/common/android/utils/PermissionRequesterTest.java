/*
 * Checks that PermissionRequester answers the game with a PermissionResponse or
 * ShouldShowContextResponse message for each small permission code. In these tests code 0 stands
 * for READ_PHONE_STATE and code 1 for WRITE_EXTERNAL_STORAGE, and an unknown code is denied
 * without asking. A grant request becomes a permission request started for result once queued
 * main-thread work runs, and the answer delivered to the activity produces the response message,
 * also after the activity is recreated.
 */
package eu.jaltevia.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import eu.jaltevia.common.MainPlayerNativeActivity;
import eu.jaltevia.common.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
	private static final String RESPONSE = "Jaltevia.Util.PermissionRequester PermissionResponse ";
	private static final String ASKED_BEFORE = "Jaltevia.Util.PermissionRequester ShouldShowContextResponse ";

	private ActivityController<MainPlayerNativeActivity> controller;
	private MainPlayerNativeActivity activity;
	private final PermissionRequester permissions = PermissionRequester.getInstance();

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainPlayerNativeActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void permissionIsAskedThroughAHeadlessFragmentAndTheAnswerReachesTheGame() {
		assertFalse(permissions.isPermissionGranted(activity, 0));
		permissions.grantPermission(activity, 0);
		// The request is started only after queued main-thread work runs, so the looper is idled
		// before looking for it.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());

		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_PHONE_STATE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		assertEquals(RESPONSE + "PERMISSION_DENIED", last());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(permissions.isPermissionGranted(activity, 1));
		// When the permission is already granted, the answer comes back at once, with no request
		// and no idling.
		permissions.grantPermission(activity, 1);
		assertEquals(RESPONSE + "PERMISSION_GRANTED", last());

		// A pending request's fragment is created again with a recreated activity.
		permissions.grantPermission(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Activity recreated = controller.recreate().get();
		// The recreated activity, not the old one, starts the pending request and receives its
		// answer.
		request = shadowOf(recreated).getNextStartedActivityForResult();
		shadowOf(recreated).receiveResult(request.intent, Activity.RESULT_OK, answer);
		assertEquals(RESPONSE + "PERMISSION_DENIED", last());
	}

	@Test
	public void askedBeforeAndSettingsAreAnswered() {
		// Only READ_PHONE_STATE is marked as asked before, so code 0 answers true and code 1
		// answers false.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		permissions.permissionAskedBefore(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ASKED_BEFORE + "true", last());
		permissions.permissionAskedBefore(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ASKED_BEFORE + "false", last());

		permissions.goToSettings(activity);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is opened for this app's own package.
		assertEquals("package:com.jaltevia.goldenboot", settings.getDataString());
	}

	@Test
	public void unknownPermissionCodeIsDenied() {
		// Code 5 maps to no permission: it is reported as not granted, and a request for it is
		// denied at once.
		assertFalse(permissions.isPermissionGranted(activity, 5));
		permissions.grantPermission(activity, 5);
		assertEquals(RESPONSE + "PERMISSION_DENIED", last());
	}

	private static String last() {
		// The most recent message sent to the game.
		return TestHost.unityMessages().get(TestHost.unityMessages().size() - 1);
	}
}
