package eu.jaltevia.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's and Google Play's part for the tests and the example under Robolectric.
 */
public final class TestHost {
	private TestHost() {}

	/** What the Unity stand-in received, one "gameObject method message" line each. */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, for work that answers from another thread. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out; Unity got " + unityMessages());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public static void awaitUnityMessage(String message) throws InterruptedException {
		await(() -> unityMessages().contains(message));
	}

	/** Registers the stand-in as the service that binding to Play's billing reaches. */
	public static void bindBilling(StandInBillingService play) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), play);
	}

	/** Answers the purchase screen that the activity started, as Play and Android would. */
	public static void finishPurchaseScreen(MainPlayerNativeActivity activity, StandInBillingService play) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityResult result = play.checkout(purchaseScreen);
		activity.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
	}
}
