package eu.jaltevia.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import eu.jaltevia.common.ActivityEventDispatcher;
import eu.jaltevia.common.ActivityEventsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controler that manages google in app billing using {@link IabHelper} 
 */
public final class GoogleBillingController 
					            implements IabHelper.OnIabSetupFinishedListener,
                                           IabHelper.QueryInventoryFinishedListener,
                                           IabHelper.OnIabPurchaseFinishedListener,
                                           IabHelper.OnConsumeFinishedListener,
                                           IabHelper.OnConsumeMultiFinishedListener,
                                           ActivityEventsListener {
	
	private static final String TAG = GoogleBillingController.class.getSimpleName();
	private static final String GOOGLE_BILLING_VERIFICATION_TAG = "GBVUrl";
	private static final String LOCATION_CODE_KEY = "locationCode";
	/**
	 * handleActivityResult ignores every other request code, so no other activity request may
	 * reuse this value.
	 */
	private static final int PURCHASE_REQUEST_CODE = 123;
	private static final String PRODUCT_PRICE = "price";
	private static final String PRODUCT_PRICE_DOUBLE = "priceDouble";
	private static final String PRODUCT_PRICE_CURRENCY = "priceCurrency";
	
	// Shared class instance. Singleton class.
	private static GoogleBillingController instance = new GoogleBillingController();
	public static GoogleBillingController getInstance()
	{
		return instance;
	}
	
	/**
	 * Null before startSetup and after signalShutDown; every use checks for null first.
	 */
	private IabHelper v3IabHelper;
	
	/** Ids of products (items) being sold */
	private List<String> productIds = new LinkedList<String>();
	/**
	 * Stays 0 until setApplicationVersion is called.
	 */
	private int applicationVerion;
	
	// Private constructor
	private GoogleBillingController() {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "Activity result received for request: " + requestCode + ", result: " + resultCode);
		handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * @param context
	 * @return String containing location code in format "&custom_country=CC"
	 *         If no code is stored, empty string will be returned.
	 */
	public String getCountryCodeParam(Context context) {
		// Returns "" when context is null, no code is stored, or encoding fails. The code is
		// URL-encoded, so "A B" gives "&custom_country=A+B".
		String param = "";
		String locationCode = null;
		if (context != null) {
			Context appContext = context.getApplicationContext();
			SharedPreferences msharedPreferences = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			locationCode = msharedPreferences.getString(LOCATION_CODE_KEY, null);
		}
		
		if (locationCode != null) {
			try {
				param = "&custom_country=" + URLEncoder.encode(locationCode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Couldn't convert location(country) code" + e.getMessage());
			}
		}
		
		return param;
	}

	public String getAndroidVersionParam() {
		// The release string is appended without URL encoding.
		return "&android_version=" + Build.VERSION.RELEASE;
	}

	public String getApplicationVersionParam() {
		return "&application_version=" + applicationVerion;
	}

	/**
	 * Unlike getCountryCodeParam, context must not be null here; returns "" if no address was ever
	 * set.
	 */
	public String getVerificationAddress(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences msharedPreferences = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return msharedPreferences.getString(GOOGLE_BILLING_VERIFICATION_TAG, "");
	}

	/**
	 * Handle call Activity.onActivityFinish on in-app billing dialog 
	 * @param activity
	 */
	public void handleActivityFinish(Activity activity) {
		if (v3IabHelper != null) {
			try {
				v3IabHelper.handleActivityFinish(activity, PURCHASE_REQUEST_CODE);
			} catch (IllegalStateException ex) {
				Log.e(TAG, "" + ex.toString());
			}
		}
	}
	
	/**
	 * Handles activity result, includes IABlibrary
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the other dispatcher listeners.
		if (PURCHASE_REQUEST_CODE == requestCode) {
			if (v3IabHelper == null) {
				Log.e(TAG, "handleActivityResult called with uninitialized IABHelper");
			} else {
				v3IabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} 
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consume finished. Sucess " + result.isSuccess());
		// A failed consume is reported as a validation failure, not as a purchase failure.
		if (!result.isSuccess()) {
			purchaseValidationFailed(purchase.developerPayload);
		} else {
			purchaseSuccessful(purchase.developerPayload);
		}
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		if (purchases != null && results != null) {  
			// Only successful consumes reach Unity; failed ones in a batch send no message.
			for (int purchaseIndex = 0; purchaseIndex < purchases.size(); purchaseIndex++) {
				Log.d(TAG, "Consume finished for " + purchases.get(purchaseIndex).packageName + ". Success " + results.get(purchaseIndex).isSuccess());
				if ((results.size() > purchaseIndex) && results.get(purchaseIndex).isSuccess()) {
					purchaseSuccessful(purchases.get(purchaseIndex).developerPayload);
				}
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase, String developerPayload) {
		Log.d(TAG, "v3 Purchase finished. Success " + result.isSuccess());
		boolean success = false;
		
		if (result.isSuccess()) {
			try {
				if (v3IabHelper == null) {
					throw new IllegalStateException("onIabPurchaseFinished called with uninitialized IABHelper");
				}
				v3IabHelper.consumeAsync(purchase, this);
				success = true;
			} catch (IllegalStateException ex) {
				Log.e(TAG, "IabPurchaseFinished error " + ex.toString());
			}
		}
		
		// Covers both a failed purchase and a consume that could not start; Unity gets the payload
		// passed to this callback.
		if (!success) {
			purchaseFailed(developerPayload);
		}
	}
	
	/**
	 * @see IabHelper.OnIabSetupFinishedListener
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d(TAG, "Iab setup finished. Sucess: " + result.isSuccess());
		// On setup success, a copy of the current product ids is queried with details; on failure
		// nothing further happens.
		if (result.isSuccess()) {
			// Query all inventory and then during consumption check if we have some purchase that is consumed
			List<String> moreSkus =  new LinkedList<String>();
			for (String productId : productIds) {
				moreSkus.add(productId);
			}
			
			try {
				if (v3IabHelper == null) {
					throw new IllegalStateException("onIabSetupFinished called with uninitialized IABHelper");
				}
				Log.d(TAG, "Querying invertory. Number of sent Skus: " + moreSkus.size());
				// true asks for product details (prices) along with the owned purchases.
				v3IabHelper.queryInventoryAsync(true, moreSkus, this);
			} catch (IllegalStateException ex) {
				Log.e(TAG, "IabSetupFinished error " + ex.toString());
			}
		}
	}
	
	/**
	 * @see IabHelper.QueryInventoryFinishedListener
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query finished. Sucess: " + result.isSuccess());
		if (result.isSuccess()) {
			// Consume all items at once
			boolean sentConsumeRequest = false;
			// Every owned purchase is consumed, so all products are treated as consumables;
			// outcomes arrive in onConsumeMultiFinished.
			List<Purchase> userOwnedItems = inventory.getAllPurchases();
			if (userOwnedItems.size() > 0) {
				try {
					if (v3IabHelper == null) {
						throw new IllegalStateException("onQueryInventoryFinished called with uninitialized IABHelper");
					}
					v3IabHelper.consumeAsync(userOwnedItems, this);
					sentConsumeRequest = true;
				} catch (IllegalStateException ex) {
					Log.e(TAG, "QueryInvertoryFinished error " + ex.toString());
				}
			}
			// Prices are sent only when nothing is owned or the consume was requested; if the
			// consume cannot start, Unity gets no PricesFound.
			if (userOwnedItems.isEmpty() || sentConsumeRequest) {
				JSONObject jsonProducts;
				try 
				{
					jsonProducts = new JSONObject();
					// Products without details are left out; a missing priceDouble or currency
					// becomes "", e.g.
					// {"id":{"price":"€0.99","priceDouble":"0.99","priceCurrency":"EUR"}}.
					for(String productId : productIds) {
						SkuDetails productDetails = inventory.getSkuDetails(productId);
						if(productDetails != null)
						{
							
							JSONObject jsonProduct = new JSONObject();
							jsonProduct.put(PRODUCT_PRICE, productDetails.price);
							if (productDetails.priceDouble != null) {
								jsonProduct.put(PRODUCT_PRICE_DOUBLE, productDetails.priceDouble.toString());
							} else {
								jsonProduct.put(PRODUCT_PRICE_DOUBLE, "");
							}
							if (productDetails.priceCurrency != null) {
								jsonProduct.put(PRODUCT_PRICE_CURRENCY, productDetails.priceCurrency);
							} else {
								jsonProduct.put(PRODUCT_PRICE_CURRENCY, "");
							}
							
							jsonProducts.put(productId, jsonProduct);	
						}
					}
					Log.d(TAG, jsonProducts.toString());
					UnityPlayer.UnitySendMessage("GoogleAgent", "PricesFound", jsonProducts.toString());
				} catch (JSONException e) {
					Log.e(TAG, "There was an error making products: " + e.getMessage());
				}
				
			}
		}
	}
	
	/**
	 * 
	 * @param productID Unique identifier of product 
	 * @param tpid The 3rd party identification number of the paying user.
	 * @param amount The amount to increase the virtual currency balance. Set to zero for non-virtual currency purchase
	 * @param price The price of this product.
	 * @param currency 3 letter ISO currency name used during the purchase
	 */
	public void purchase(String productID, String tpid, int amount, String price, String currency, int platformId) {
		purchase(productID, tpid, amount, price, currency, platformId, null);
	}

	/**
	 *
	 * @param productID Unique identifier of product
	 * @param tpid The 3rd party identification number of the paying user.
	 * @param amount The amount to increase the virtual currency balance. Set to zero for non-virtual currency purchase
	 * @param price The price of this product.
	 * @param currency 3 letter ISO currency name used during the purchase
	 * @param additionalParametersJsonString The additional parameters in a form of JSON string
     */
	public void purchase(String productID, String tpid, int amount, String price, String currency, int platformId, String additionalParametersJsonString) {
		// The payload is JSON built from the arguments; extra parameters are merged last, so a key
		// like "price" there replaces the argument.
		Log.d(TAG, "Purchasing " + productID);
		
		String developerPayload;
		IabResult purchaseError = null; 
		try {
			JSONObject jsonPaylod = new JSONObject();
			jsonPaylod.put("tpId", tpid);
			jsonPaylod.put("productId", productID);
			jsonPaylod.put("amount", amount);
			jsonPaylod.put("price", price);
			jsonPaylod.put("currency", currency);
			jsonPaylod.put("custom_platform", platformId);

			// Null or empty skips the merge; malformed JSON throws JSONException and ends as
			// purchaseFailed(null).
			if(additionalParametersJsonString != null && !additionalParametersJsonString.isEmpty()){
				JSONObject additionalParameters = new JSONObject(additionalParametersJsonString);
				Iterator<String> jsonIterator = additionalParameters.keys();
				while (jsonIterator.hasNext()){
					String key = jsonIterator.next();
					jsonPaylod.put(key, additionalParameters.get(key));
				}
			}

			developerPayload = jsonPaylod.toString();
		} 
		catch (JSONException je) 
		{
			Log.w(TAG, "There was an error making purchase: " + je.getMessage());
			// No payload exists yet, so Unity receives "".
			purchaseFailed(null);
			return;
		}

		try {
			if (v3IabHelper == null) {
				throw new IllegalStateException("Purchase requested with uninitialized IABHelper");
			}
			Log.d(TAG, "Requesting purchase via v3 for " + productID);
			// Asynchronous: the outcome arrives in onIabPurchaseFinished once the activity result
			// is forwarded through handleActivityResult.
			v3IabHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productID, PURCHASE_REQUEST_CODE, this, developerPayload);
		} catch (IllegalStateException ex) {
			// Non-zero response, so isSuccess is false.
			purchaseError = new IabResult(IabHelper.IABHELPER_ILLEGAL_STATE, ex.getMessage());
		}

		if (purchaseError != null) {
			Log.e(TAG, purchaseError.getMessage());
			purchaseFailed(developerPayload);
		}
	}
	
	/**
	 * Sends message to unity that purchase failed
	 * @param developerPayload
	 */
	public void purchaseFailed(String developerPayload) {
		// Unity always receives a string; a null payload becomes "".
		String developerPayloadToSend = developerPayload;
		if (developerPayloadToSend == null) developerPayloadToSend = "";
		UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseFailed", developerPayloadToSend);
	}

	/**
	 * Sends message to unity that purchase was successful
	 * @param developerPayload
	 */
	public void purchaseSuccessful(String developerPayload) {
		String developerPayloadToSend = developerPayload;
		if (developerPayloadToSend == null) developerPayloadToSend = "";

		UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseSuccessful", developerPayloadToSend);
	}

	/**
	 * Sends message to Unity that purchase failed due to validiting issues
	 * @param developerPayload
	 */
	private void purchaseValidationFailed(String developerPayload) {
		String developerPayloadToSend = developerPayload;
		if(developerPayloadToSend == null) developerPayloadToSend = "";
		
		UnityPlayer.UnitySendMessage("GoogleAgent", "PurchaseValidationFailed", developerPayloadToSend);
	}
	
	/**
	 * Set location code to be sent in purchase validation url 
	 * @param activity
	 * @param locationCode
	 */
	public void setLocationCode(Activity activity, String locationCode) {
		Log.i(TAG, "Setting location code " + locationCode);
		Context appContext = activity.getApplicationContext();
		SharedPreferences msharedPreferences = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = msharedPreferences.edit();
		editor.putString(LOCATION_CODE_KEY, locationCode);
		// apply writes to disk asynchronously, but the new value is visible to later reads at
		// once.
		editor.apply(); 
	}
	
	/**
	 * Sets all product ids (items) being sold
	 * @param ids
	 */
	public void setProductIds(String[] ids) {
		// Replaces the whole list rather than appending; a null array throws NullPointerException.
		productIds = new ArrayList<String>();
		StringBuilder stringBuilder = new StringBuilder();
		
		for (String id : ids) {
			stringBuilder.append(id + " ");
			productIds.add(id);
		}
		
		Log.i(TAG, "Setting product ids: " + stringBuilder.toString());
	}
	
	/**
	 * Sets the verification address 
	 * @param activity
	 * @param verificationAddress
	 */
	public void setVerificationAddress(Activity activity, String verificationAddress) {
		Log.i(TAG, "Setting verification address " + verificationAddress);
		Context appContext = activity.getApplicationContext();
		SharedPreferences msharedPreferences = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = msharedPreferences.edit();
		editor.putString(GOOGLE_BILLING_VERIFICATION_TAG, verificationAddress);
		editor.apply(); 
	}

	public void setApplicationVersion(int applicationVersionInt) {
		applicationVerion = applicationVersionInt;
	}

	/**
	 * After this, purchases and result handling fail or log until startSetup runs again; the
	 * dispatcher subscription stays.
	 */
	public void signalShutDown() {
		if (v3IabHelper != null) {
			v3IabHelper.safeDispose();
			v3IabHelper = null;
		}
	}

	/**
	 * @param activity
	 *            The activity (used for context)
	 */
	public void startSetup(Activity activity) {
		// Subscribing again on a repeat setup only logs a warning.
		ActivityEventDispatcher.getInstance().subscribeForActivityEvents(this);
		
		// A helper from an earlier setup is released first, so its service connection is unbound.
		signalShutDown();
		// Holds the application context, not the activity.
		v3IabHelper = new IabHelper(activity.getApplicationContext());
		
		v3IabHelper.startSetup(this);
	}
}
