/*
 * Checks under Robolectric how pushes are handled. While the game's activity is visible no
 * notification is posted; once it is paused a push becomes a notification that opens the activity
 * at the push's url. A push whose origin is helpshift is only logged, under its own tag.
 */
package com.calsavan.features.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import eu.jaltevia.common.MainPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NFirebaseMessagingServiceTest {
	private NFirebaseMessagingService service;
	private NotificationManager notifications;
	private ActivityController<MainPlayerNativeActivity> game;

	/**
	 * The activity is set up first so the game starts out visible. Each test pauses it when it
	 * needs the game in the background.
	 */
	@Before
	public void setUp() {
		game = Robolectric.buildActivity(MainPlayerNativeActivity.class).setup();
		service = Robolectric.buildService(NFirebaseMessagingService.class).create().get();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Takes keys and values in pairs, so an odd count throws ArrayIndexOutOfBoundsException on its
	 * last key.
	 */
	private static RemoteMessage push(String... keysAndValues) {
		Bundle data = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new RemoteMessage(data);
	}

	@Test
	public void pushIsShownOnlyWhileTheGameIsNotVisibleAndOpensIt() {
		// The same push is sent before and after the pause, so only visibility differs between the
		// two checks.
		service.onMessageReceived(push("title", "Match day", "message", "Kick-off at 8", "url", "goldenboot://shop"));
		assertEquals(0, shadowOf(notifications).size());

		game.pause();
		service.onMessageReceived(push("title", "Match day", "message", "Kick-off at 8", "url", "goldenboot://shop"));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("general_id", shown.getChannelId());
		assertEquals("Match day", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Kick-off at 8", shown.extras.getString(Notification.EXTRA_TEXT));
		// The icon resource id is compared as a raw number, so it must change together with the
		// generated resources.
		assertEquals(0x7f060086, shown.getSmallIcon().getResId());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("goldenboot://shop", tap.getDataString());
	}

	@Test
	public void helpshiftPushGoesToHelpshiftOnly() {
		game.pause();
		service.onMessageReceived(push("origin", "helpshift", "message", "Agent replied"));
		// The push must produce no notification; its text appears only in the first log entry
		// under the HelpshiftUnity tag.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(ShadowLog.getLogsForTag("HelpshiftUnity").get(0).msg.contains("Agent replied"));
	}
}
