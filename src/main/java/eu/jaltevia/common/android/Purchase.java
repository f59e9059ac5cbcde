/*
 * Holds one purchase in parsed form, plus the JSON and signature it came from, as the billing
 * calls hand them over.
 */
package eu.jaltevia.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service describes it: its JSON data and signature.
 */
public class Purchase {
	public final String originalJson;
	public final String signature;
	public final String packageName;
	public final String sku;
	public final String token;
	public final String developerPayload;

	/**
	 * Throws JSONException when the text is not a JSON object. optString yields "" for each key
	 * that is absent, so no field is ever null.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.packageName = json.optString("packageName");
		this.sku = json.optString("productId");
		this.token = json.optString("purchaseToken");
		this.developerPayload = json.optString("developerPayload");
	}
}
