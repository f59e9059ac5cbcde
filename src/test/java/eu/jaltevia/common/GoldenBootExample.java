/*
 * Runs the game's start-up path with a test billing service registered in place of Play's, then
 * prints what reached Unity. It opens the activity from a deep link and prints the activation path
 * and the attribution. It then sets up billing, buys one product and answers the purchase screen.
 * It asserts nothing: it fails only if setup never produces a Unity message within the wait's ten
 * seconds.
 */
package eu.jaltevia.common;

import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.StandInBillingService;

import eu.jaltevia.common.android.GoogleBillingController;
import eu.jaltevia.common.android.utils.DeepLinkController;
import eu.jaltevia.common.android.utils.UtmController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game's activity from a deep link under Robolectric, with the billing stand-in bound,
 * makes the game's first calls and prints what the Unity stand-in receives. Run it with
 * mvn test -Dtest=GoldenBootExample
 */
@RunWith(RobolectricTestRunner.class)
public class GoldenBootExample {

	@Test
	public void run() throws Exception {
		// The price is given in millionths, so 990000 becomes 0.99 in the product's details.
		StandInBillingService play = new StandInBillingService(RuntimeEnvironment.getApplication())
				.addProduct("coins_100", "€0.99", 990000, "EUR");
		// Must happen before the activity is built and billing setup starts, so that binding
		// reaches this service.
		TestHost.bindBilling(play);
		Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("goldenboot://shop/coins?utm_source=mail&utm_campaign=spring"));
		MainPlayerNativeActivity activity = Robolectric.buildActivity(MainPlayerNativeActivity.class, deepLink).setup().get();

		System.out.println("Activation path: " + DeepLinkController.getInstance().getActivationPath());
		System.out.println("Attribution: " + UtmController.getInstance().getParametersInfo(activity));
		GoogleBillingController billing = GoogleBillingController.getInstance();
		billing.setProductIds(new String[] {"coins_100"});
		billing.startSetup(activity);
		// Setup answers from another thread, so the main looper is run until Unity has received at
		// least one message.
		TestHost.await(() -> !TestHost.unityMessages().isEmpty());
		billing.purchase("coins_100", "player-1", 100, "0.99", "EUR", 2);
		// Hands the purchase screen's answer to the activity, which relays it to the billing code.
		TestHost.finishPurchaseScreen(activity, play);

		for (String message : TestHost.unityMessages()) {
			System.out.println("Unity got: " + message);
		}
	}
}
