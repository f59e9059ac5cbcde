/*
 * Runs the billing controller against an in-process billing service bound through TestHost, and
 * checks the messages it sends to the game: the price list after setup, purchase success or
 * failure carrying the purchase payload, and validation failure when a consume is refused. The
 * controller is one shared instance, so each test sets the product ids first and tearDown shuts it
 * down. Further tests cover the stored validation parameters, shutdown during a pending purchase,
 * and IabHelper's setup failure and response texts.
 */
package eu.jaltevia.common.android;

import static eu.jaltevia.common.TestHost.awaitUnityMessage;
import static eu.jaltevia.common.TestHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.vending.billing.StandInBillingService;

import eu.jaltevia.common.MainPlayerNativeActivity;
import eu.jaltevia.common.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingControllerTest {
	/**
	 * Each prefix is the game object and method the controller addresses; the message itself
	 * follows the last space.
	 */
	private static final String PRICES = "GoogleAgent PricesFound ";
	private static final String SUCCESS = "GoogleAgent PurchaseSuccessful ";
	private static final String FAILED = "GoogleAgent PurchaseFailed ";

	/** Play as a test alone may set it: every purchase is paid. */
	private static class PaidBillingService extends StandInBillingService {
		PaidBillingService(Context context) {
			super(context);
		}

		@Override
		protected boolean paid() {
			return true;
		}
	}

	private final GoogleBillingController billing = GoogleBillingController.getInstance();
	private final Context app = RuntimeEnvironment.getApplication();
	private MainPlayerNativeActivity activity;
	private StandInBillingService play;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainPlayerNativeActivity.class).setup().get();
		// retired_pack is requested but never added to a service catalogue, so it must be left out
		// of the prices message.
		billing.setProductIds(new String[] {"coins_100", "gems_5", "retired_pack"});
	}

	@After
	public void tearDown() {
		// Unbinds the shared controller and ends any pending purchase, so one test's state does
		// not carry into the next.
		billing.signalShutDown();
	}

	private void startBilling(StandInBillingService service) throws Exception {
		// Prices are in micros: 990000 / 1,000,000 is the priceDouble of 0.99 expected in the
		// prices message.
		play = service.addProduct("coins_100", "€0.99", 990000, "EUR").addProduct("gems_5", "€4.49", 4490000, "EUR");
		TestHost.bindBilling(play);
		billing.startSetup(activity);
		// Setup runs asynchronously, and the prices message is the sign that it has finished.
		TestHost.await(() -> unityMessages().stream().anyMatch(message -> message.startsWith(PRICES)));
	}

	/**
	 * The payload the controller is expected to attach to a purchase, used to match failure and
	 * success messages.
	 */
	private String payload(String tpid) throws Exception {
		return new JSONObject().put("tpId", tpid).put("productId", "coins_100").put("amount", 100).put("price", "0.99")
				.put("currency", "EUR").put("custom_platform", 2).toString();
	}

	@Test
	public void setupSendsPricesOfKnownProductsAndConsumesOwnedPurchases() throws Exception {
		StandInBillingService paidPlay = new PaidBillingService(app);
		paidPlay.addProduct("coins_100", "€0.99", 990000, "EUR");
		// The purchase is made on the service before the controller binds, so it is already owned
		// when setup reads purchases.
		PendingIntent earlier = paidPlay.getBuyIntent(3, app.getPackageName(), "coins_100", "inapp", "earlier payload").getParcelable("BUY_INTENT");
		paidPlay.checkout(shadowOf(earlier).getSavedIntent());

		startBilling(paidPlay);
		awaitUnityMessage(SUCCESS + "earlier payload");
		assertTrue(unityMessages().contains(PRICES + "{\"coins_100\":{\"price\":\"€0.99\",\"priceDouble\":\"0.99\",\"priceCurrency\":\"EUR\"},"
				+ "\"gems_5\":{\"price\":\"€4.49\",\"priceDouble\":\"4.49\",\"priceCurrency\":\"EUR\"}}"));
		// Setup consumed the earlier purchase, so the service no longer lists it as owned.
		assertTrue(paidPlay.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void unpaidPurchaseFailsWithItsPayload() throws Exception {
		startBilling(new StandInBillingService(app));
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2);
		// The buy intent must be started for result under request code 123, and its result must
		// come back under the same code.
		assertEquals(123, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		TestHost.finishPurchaseScreen(activity, play);
		// The base service cancels at checkout, so the last message is a failure with the same
		// payload.
		assertEquals(FAILED + payload("tp1"), unityMessages().get(unityMessages().size() - 1));
	}

	@Test
	public void paidPurchaseIsConsumedAndSucceedsWithItsPayload() throws Exception {
		startBilling(new PaidBillingService(app));
		// Extra parameters are merged into the payload: price 0.99 is replaced by 1.19 and offer
		// is added.
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2, "{\"price\":\"1.19\",\"offer\":\"spring\"}");
		TestHost.finishPurchaseScreen(activity, play);
		JSONObject expected = new JSONObject(payload("tp1")).put("price", "1.19").put("offer", "spring");
		awaitUnityMessage(SUCCESS + expected);
		assertTrue(play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void purchaseFailsBeforeSetupAndWithMalformedExtraParameters() throws Exception {
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2);
		assertEquals(FAILED + payload("tp1"), unityMessages().get(0));
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2, "{not json");
		// Unparseable extra parameters give a failure whose message after the prefix is empty.
		assertEquals(FAILED, unityMessages().get(1));
	}

	@Test
	public void consumeThatPlayRefusesIsAValidationFailure() throws Exception {
		startBilling(new StandInBillingService(app));
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2);
		String forged = new JSONObject().put("productId", "coins_100").put("purchaseToken", "forged").put("developerPayload", "p").toString();
		// The result is delivered by hand with RESPONSE_CODE 0 and a token the service never
		// issued, so consumePurchase answers ITEM_NOT_OWNED, which the controller must report as a
		// validation failure carrying developerPayload p.
		activity.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", forged));
		awaitUnityMessage("GoogleAgent PurchaseValidationFailed p");
	}

	@Test
	public void validationParametersAreStored() {
		// With nothing stored the parameter is empty; the location code is form-encoded, a space
		// becoming +.
		assertEquals("", billing.getCountryCodeParam(activity));
		billing.setLocationCode(activity, "G B");
		assertEquals("&custom_country=G+B", billing.getCountryCodeParam(activity));
		billing.setVerificationAddress(activity, "https://verify.example/purchase");
		assertEquals("https://verify.example/purchase", billing.getVerificationAddress(activity));
		billing.setApplicationVersion(312);
		assertEquals("&application_version=312", billing.getApplicationVersionParam());
		assertEquals("&android_version=" + Build.VERSION.RELEASE, billing.getAndroidVersionParam());
	}

	@Test
	public void shutdownUnbindsAndClosingTheDialogEndsThePendingPurchase() throws Exception {
		startBilling(new StandInBillingService(app));
		billing.purchase("coins_100", "tp1", 100, "0.99", "EUR", 2);
		// Closing the activity ends the pending purchase, so its later result must add no message.
		billing.handleActivityFinish(activity);
		int before = unityMessages().size();
		TestHost.finishPurchaseScreen(activity, play);
		assertEquals(before, unityMessages().size());

		billing.signalShutDown();
		// Shutdown must unbind exactly one service connection, and a purchase made after it fails
		// at once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		billing.purchase("coins_100", "tp2", 100, "0.99", "EUR", 2);
		assertEquals(FAILED + payload("tp2"), unityMessages().get(unityMessages().size() - 1));
	}

	@Test
	public void helperReportsSetupFailureUnknownResultsAndResponseTexts() {
		// Binding the billing action fails, so setup reports BILLING_UNAVAILABLE, and the callback
		// has already run when startSetup returns.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		IabHelper helper = new IabHelper(app);
		IabResult[] setup = new IabResult[1];
		helper.startSetup(result -> setup[0] = result);
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setup[0].getResponse());
		try {
			// Without a bound service a query throws IllegalStateException instead of calling
			// back.
			helper.queryInventoryAsync(true, Collections.singletonList("coins_100"), (result, inventory) -> { });
			fail("A query needs the service");
		} catch (IllegalStateException expected) {
		}
		// No purchase is pending, so the result is not taken.
		assertFalse(helper.handleActivityResult(123, Activity.RESULT_OK, new Intent()));
		helper.safeDispose();

		// Descriptions read code:text, and a code with no text, such as 42, reads Unknown.
		assertEquals("8:Item Not Owned", IabHelper.getResponseDesc(8));
		assertEquals("-1011:Illegal state for operation", IabHelper.getResponseDesc(-1011));
		assertEquals("42:Unknown", IabHelper.getResponseDesc(42));
		assertEquals("Busy (response: -1011:Illegal state for operation)", new IabResult(-1011, "Busy").getMessage());
	}
}
