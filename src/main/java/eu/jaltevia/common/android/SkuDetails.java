package eu.jaltevia.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service describes them. priceDouble and priceCurrency are
 * null when the service leaves them out.
 */
public class SkuDetails {
	public final String sku;
	public final String price;
	public final Double priceDouble;
	public final String priceCurrency;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		this.sku = json.optString("productId");
		this.price = json.optString("price");
		// The service gives the price in millionths of the currency unit.
		this.priceDouble = json.has("price_amount_micros") ? json.getLong("price_amount_micros") / 1000000.0 : null;
		this.priceCurrency = json.has("price_currency_code") ? json.getString("price_currency_code") : null;
	}
}
