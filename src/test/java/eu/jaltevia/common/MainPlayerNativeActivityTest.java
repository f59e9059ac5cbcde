/*
 * Checks the game's activity under Robolectric. It covers start-up and visibility, forwarding of
 * push intents, relaying of activity results, attribution taken from the launch URI, and deep-link
 * paths. The attribution cases write to and read from the "preferences" shared preferences through
 * UtmUtil, and the other cases reach the activity through its controller.
 */
package eu.jaltevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import eu.jaltevia.common.android.utils.DeepLinkController;
import eu.jaltevia.common.android.utils.UtmController;
import eu.jaltevia.common.android.utils.UtmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerNativeActivityTest {

	/**
	 * Runs the activity's whole life in order: setup, pause, resume, a new intent, then two
	 * results delivered under the same request code.
	 */
	@Test
	public void startCreatesThePlayerTracksVisibilityAndRelaysIntentsAndResults() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<MainPlayerNativeActivity> controller = Robolectric.buildActivity(MainPlayerNativeActivity.class).setup();
		MainPlayerNativeActivity activity = controller.get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(MainPlayerNativeActivity.isAppVisible);

		controller.pause();
		assertFalse(MainPlayerNativeActivity.isAppVisible);
		// A notification posted while paused must be gone after resume.
		notifications.notify(0, new Notification());
		controller.resume();
		assertTrue(MainPlayerNativeActivity.isAppVisible);
		assertEquals(0, shadowOf(notifications).size());

		// An intent carrying a message id is forwarded to MessageForwardingService as a RECEIVE
		// intent with the same id and data. It also becomes the activity's current intent.
		Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://shop")).putExtra("google.message_id", "m1");
		controller.newIntent(push);
		Intent forwarded = shadowOf(activity).getNextStartedService();
		assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
		assertEquals("m1", forwarded.getStringExtra("google.message_id"));
		assertEquals(push.getData(), forwarded.getData());
		assertSame(push, activity.getIntent());

		final Intent[] received = new Intent[1];
		// The listener unsubscribes itself from inside the callback. The first result reaches it,
		// and the second, sent under the same request code, does not.
		ActivityEventsListener listener = new ActivityEventsListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				received[0] = data;
				ActivityEventDispatcher.getInstance().unsubscribeFromActivityEvents(this);
			}
		};
		ActivityEventDispatcher.getInstance().subscribeForActivityEvents(listener);
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		Intent result = new Intent("picked");
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		assertSame(result, received[0]);

		received[0] = null;
		activity.startActivityForResult(request, 7);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		assertNull(received[0]);
	}

	@Test
	public void attributionFromTheLaunchUriIsStoredOnResumeAndCleared() {
		// The launch URI's parameters are stored during setup. For example fb_source=feed stands
		// for the medium and the campaign, while utm_source and viral_id are kept as given.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://play?fb_source=feed&utm_source=mail&viral_id=42"));
		MainPlayerNativeActivity activity = Robolectric.buildActivity(MainPlayerNativeActivity.class, launch).setup().get();

		assertEquals("{\"utm_source\":\"mail\",\"utm_medium\":\"Facebook\",\"utm_campaign\":\"feed\",\"viral_id\":\"42\"}",
				UtmController.getInstance().getParametersInfo(activity));
		UtmController.getInstance().cleanUtmParameters(activity);
		// After cleaning, the strings are empty and the viral id reads as "0".
		assertEquals("{\"utm_source\":\"\",\"utm_medium\":\"\",\"utm_campaign\":\"\",\"viral_id\":\"0\"}",
				UtmController.getInstance().getParametersInfo(activity));
	}

	@Test
	public void attributionFollowsItsOrderAndKeepsKnownValues() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Each row saves one query and checks the stored source, medium and campaign. The query is
		// the assertion message, so a failing row names itself.
		assertAttribution(preferences, "fb_source=feed&fb_ref=wall&ref=bookmark", "Facebook", "wall", "feed");
		assertAttribution(preferences, "ref=bookmark&request_ids=1", "Facebook", "Facebook", "bookmark");
		assertAttribution(preferences, "request_ids=1&gclid=g", "invite", "Facebook", "invite");
		assertAttribution(preferences, "gclid=g&utm_medium=cpc", "AdWords", "cpc", "unknown");
		// Nothing known and a viral id that is no number: the stored values stay.
		UtmUtil.saveUtmParametersFromUri(preferences, Uri.parse("goldenboot://play?viral_id=7"));
		assertAttribution(preferences, "other=1&viral_id=x", "AdWords", "cpc", "unknown");
		assertEquals(7L, UtmUtil.getUtmParameters(preferences).utmViralId);

		// The extra's query wins over the intent's data.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://play?utm_source=data"))
				.putExtra(UtmUtil.UTM_PARAMS_KEY, "utm_source=extra");
		UtmUtil.saveUtmParameters(preferences, intent);
		assertEquals("extra", UtmUtil.getUtmParameters(preferences).utmSource);
	}

	/**
	 * Saves the query as a launch URI and compares all three stored values as a single
	 * slash-joined string.
	 */
	private static void assertAttribution(SharedPreferences preferences, String query, String source, String medium, String campaign) {
		UtmUtil.saveUtmParametersFromUri(preferences, Uri.parse("goldenboot://play?" + query));
		UtmUtil.UtmParameters stored = UtmUtil.getUtmParameters(preferences);
		assertEquals(query, source + "/" + medium + "/" + campaign, stored.utmSource + "/" + stored.utmMedium + "/" + stored.utmCampaign);
	}

	@Test
	public void deepLinkPathIsGivenOncePerIntent() {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://shop/items?offer=7"));
		ActivityController<MainPlayerNativeActivity> controller = Robolectric.buildActivity(MainPlayerNativeActivity.class, launch).setup();
		DeepLinkController deepLinks = DeepLinkController.getInstance();

		assertEquals("shop/items", deepLinks.getActivationPath());
		assertEquals("", deepLinks.getActivationPath());
		assertEquals("7", deepLinks.getActivationParam("offer"));
		assertEquals("", deepLinks.getActivationParam("missing"));

		// This URI has no path after its host, and the SCREEN_KEY extra supplies the path, giving
		// "settings".
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://shop")).putExtra("SCREEN_KEY", "settings"));
		assertEquals("settings", deepLinks.getActivationPath());
	}
}
