/*
 * Turns the Play billing binder into listener callbacks. startSetup binds and, only when in-app
 * billing is reported supported, stores the service that checkReady gives to each later call. The
 * inventory query and consumes capture that service, make their binder calls on a new thread, and
 * post one answer back through mainHandler. A purchase keeps a single pending flow in three fields
 * that handleActivityResult reads and clears. Listeners receive outcomes as an IabResult that
 * carries either a service code or one of the helper's negative codes.
 */
package eu.jaltevia.common.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API 3, in-app products). Setup binds to the
 * service; inventory queries and consumes run off the main thread and answer on it; a purchase
 * runs through Play's purchase screen, whose result the activity hands to handleActivityResult.
 * No signature is verified here: the game server validates purchases. Calls that need the service
 * throw IllegalStateException before a successful setup and after safeDispose.
 */
public class IabHelper {

	/**
	 * Called once per startSetup. A failed bind calls it on the caller's thread.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Called on the main thread. The inventory is passed even when the result is an error and may
	 * then hold only part of the data.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase, String developerPayload);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private static final String TAG = IabHelper.class.getSimpleName();
	/**
	 * Every service call passes version 3 and the in-app product type, so subscriptions are never
	 * queried here.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_ILLEGAL_STATE = -1011;

	// Keys of the billing service's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";

	/**
	 * Used for the package name sent with every service call, and for binding and unbinding.
	 */
	private final Context context;
	/**
	 * Posts worker-thread answers to the main looper, so listeners never run on the worker thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection serviceConnection;
	/** Set only once setup has succeeded; null again after safeDispose. */
	private IInAppBillingService service;

	// The purchase flow waiting for its activity result
	private int purchaseRequestCode;
	/**
	 * A non-null value means a purchase flow is pending. handleActivityResult uses it, not the
	 * request code, to tell whether anything is waiting.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;
	private String purchasePayload;

	public IabHelper(Context context) {
		this.context = context;
	}

	/**
	 * A description of a billing service response code or of the helper's own negative codes.
	 */
	public static String getResponseDesc(int code) {
		// Turns a code into text for logs, for example -1005 gives "-1005:User cancelled" and 9
		// gives "9:Unknown".
		switch (code) {
			case 0: return "0:OK";
			case 1: return "1:User Canceled";
			case 2: return "2:Service Unavailable";
			case 3: return "3:Billing Unavailable";
			case 4: return "4:Item Unavailable";
			case 5: return "5:Developer Error";
			case 6: return "6:Error";
			case 7: return "7:Item Already Owned";
			case 8: return "8:Item Not Owned";
			case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during operation";
			case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
			case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
			case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
			case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
			case IABHELPER_ILLEGAL_STATE: return "-1011:Illegal state for operation";
			default: return code + ":Unknown";
		}
	}

	/**
	 * Binds to Play's billing service and checks that it supports in-app products for this app.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Stored so that safeDispose can unbind the same connection later.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// Only a zero answer counts as support. Any other service code is handed to
					// the listener unchanged.
					int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// The service is stored only on success, so after a failed setup checkReady still
				// throws.
				if (result.isSuccess()) {
					service = connected;
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, any further call throws IllegalStateException from
				// checkReady.
				service = null;
			}
		};

		// Binding is explicit to Play's package, so only that package's billing service can answer
		// this action.
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bindIntent.setPackage("com.android.vending");
		// When the bind cannot start, no connection callback will ever come, so the listener is
		// told here at once with code 3.
		if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the service. Never throws.
	 */
	public void safeDispose() {
		// Unbinding a connection that was never bound can throw. The exception is logged so that
		// dispose never throws.
		try {
			if (serviceConnection != null) {
				context.unbindService(serviceConnection);
			}
		} catch (Exception e) {
			Log.w(TAG, "Unbinding from the billing service failed: " + e);
		}
		serviceConnection = null;
		service = null;
		// Dropping the pending listener means a later activity result is no longer handled.
		endPurchaseFlow();
	}

	/**
	 * Reads the owned purchases and, when querySkuDetails is set, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Checked on the caller's thread so the exception reaches the caller. The captured
		// reference keeps the worker working even if safeDispose later clears the field.
		final IInAppBillingService billing = checkReady("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// Passing null skips the details query, so moreSkus is ignored unless
					// querySkuDetails is set.
					result = queryInventory(billing, inventory, querySkuDetails ? moreSkus : null);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inventory page by page and then looks up product details. It returns the first non-OK
	 * service code, with the inventory holding whatever was added before that point.
	 */
	private IabResult queryInventory(IInAppBillingService billing, Inventory inventory, List<String> skus)
			throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			// A bundle without a response code is treated as OK.
			int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			List<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// The two lists are read by the same index, each purchase paired with its signature.
			for (int i = 0; i < purchaseData.size(); i++) {
				inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
			}
			// A non-empty token asks for the next page. For example, a first page ending in "t"
			// leads to a second call with "t", and a null or empty token ends the loop.
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continuationToken != null && !continuationToken.isEmpty());

		// A null or empty list skips the details call entirely, and the inventory then has no
		// details.
		if (skus != null && !skus.isEmpty()) {
			Bundle query = new Bundle();
			// Copied into an ArrayList because Bundle.putStringArrayList only accepts that type.
			query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
			Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			for (String json : details.getStringArrayList(DETAILS_LIST)) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts Play's purchase screen under requestCode. Its result must be handed to
	 * handleActivityResult; a flow that cannot start answers the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		// Throws before any service call when setup has not succeeded.
		IInAppBillingService billing = checkReady("launchPurchaseFlow");
		IabResult failure;
		try {
			Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// The flow's state is stored before the screen starts, because its result comes
				// back later through handleActivityResult. A new flow replaces any flow that is
				// still pending.
				PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				purchasePayload = developerPayload;
				// The empty Intent and zero flags add nothing to the sender's own intent.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			// The state was already stored before the send failed, so it is cleared here and the
			// failure goes to the listener below.
			endPurchaseFlow();
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Reached only when no screen was started, so the listener hears once, right here.
		listener.onIabPurchaseFinished(failure, null, developerPayload);
	}

	/**
	 * Ends the pending purchase flow with the result of Play's purchase screen.
	 *
	 * @return false when the request code is not the pending flow's, and nothing was handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that arrives with no flow pending, or under another request code, is left for
		// other handlers.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		if (listener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		String developerPayload = purchasePayload;
		// Cleared before the listener runs, so the listener may start a new flow. A second
		// delivery of the same result then returns false.
		endPurchaseFlow();

		IabResult result;
		Purchase purchase = null;
		// Null data is checked first, so a cancel that carries no data reports -1002, not -1005.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// A missing response code in the intent counts as OK. Success then also requires
			// purchase data that parses as JSON.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data");
			} else {
				try {
					purchase = new Purchase(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE));
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase, developerPayload);
		return true;
	}

	/**
	 * Closes the billing screen started under requestCode and ends its pending flow.
	 */
	public void handleActivityFinish(Activity activity, int requestCode) {
		// The screen is finished whatever the code is, but pending state is dropped only for the
		// flow's own request code.
		activity.finishActivity(requestCode);
		if (requestCode == purchaseRequestCode) {
			endPurchaseFlow();
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// A single-element list lets the shared worker below report back through purchases.get(0).
		consumeAsync(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsync(purchases, null, listener);
	}

	/**
	 * Consumes each purchase by its token; results come in the purchases' order.
	 */
	private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		// The service is captured at call time. Purchases are consumed one after another, each
		// result stored at its purchase's index.
		final IInAppBillingService billing = checkReady("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(billing, purchase));
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (singleListener != null) {
							// Each listener is called only if it was given. The multi listener
							// gets both lists in the same order.
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	private IabResult consume(IInAppBillingService billing, Purchase purchase) {
		// A purchase whose JSON had no token holds "" here. It is reported as -1007 without
		// calling the service.
		if (purchase.token == null || purchase.token.isEmpty()) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku " + purchase.sku);
		}
		try {
			int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
					? "Successfully consumed sku " + purchase.sku : "Error consuming sku " + purchase.sku);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.sku);
		}
	}

	/**
	 * Reads the field once into a local, so the check and the returned value refer to the same
	 * instance.
	 */
	private IInAppBillingService checkReady(String operation) {
		IInAppBillingService billing = service;
		if (billing == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
		return billing;
	}

	private void endPurchaseFlow() {
		purchaseListener = null;
		purchasePayload = null;
	}
}
