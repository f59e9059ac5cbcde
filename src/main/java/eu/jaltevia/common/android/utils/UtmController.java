/*
 * Exposes the stored campaign attribution as a JSON string and clears it, using the private
 * preferences file named "preferences" that UtmUtil reads and writes.
 */
package eu.jaltevia.common.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class UtmController {

    private static final String TAG = UtmController.class.getSimpleName();
    private static UtmController instance = new UtmController();
    public static UtmController getInstance() { return instance; }

    public void cleanUtmParameters(Activity context)
    {
        SharedPreferences preferences = context.getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        // Removes the source, medium, campaign and viral id keys.
        UtmUtil.clearUtmParameters(preferences);
    }

    public String getParametersInfo(Activity context)
    {
        String retVal = "";
        try
        {
            JSONObject info = new JSONObject();
            SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

            UtmUtil.UtmParameters params = UtmUtil.getUtmParameters(preferences);
            info.put(UtmUtil.UTM_SOURCE, params.utmSource);
            info.put(UtmUtil.UTM_MEDIUM, params.utmMedium);
            info.put(UtmUtil.UTM_CAMPAIGN, params.utmCampaign);
            // The viral id goes in as a string, so a stored 123 becomes "123" and a missing one
            // "0".
            info.put(UtmUtil.UTM_VIRAL_ID, String.valueOf(params.utmViralId));

            retVal = info.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error creating json utm params " + e);
        }
        // Empty string when building the JSON throws; otherwise an object with the four keys, with
        // empty strings where nothing was stored.
        return retVal;
    }
}
