/*
 * Derives campaign attribution (source, medium, campaign and a numeric viral id) from a launch
 * intent or URI and keeps it in SharedPreferences. saveUtmParameters picks the URI;
 * saveUtmParametersFromUri infers values from Facebook, invite and AdWords query parameters, lets
 * explicit utm_ values override them and stores the result. getUtmParameters reads the values back
 * with defaults, and clearUtmParameters removes the same four keys.
 */
package eu.jaltevia.common.android.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

public final class UtmUtil {

    private static final String TAG = UtmUtil.class.getSimpleName();

    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_VIRAL_ID = "viral_id";
    public static final String UTM_PARAMS_KEY = "utm_params_key";
    private static final String FACEBOOK_VALUE = "Facebook";
    private static final String UNKNOWN_VALUE = "unknown";

    private UtmUtil()
    {

    }

    /**
     * Immutable snapshot of the stored values; strings default to empty and the viral id to 0.
     */
    public static final class UtmParameters
    {
        public final String utmCampaign;
        public final String utmSource;
        public final String utmMedium;
        public final long utmViralId;

        public UtmParameters(String utmCampaign, String utmSource, String utmMedium, long utmViralId)
        {
            this.utmCampaign = utmCampaign;
            this.utmSource = utmSource;
            this.utmMedium = utmMedium;
            this.utmViralId = utmViralId;
        }
    }

    public static void clearUtmParameters(SharedPreferences preferences)
    {
        if (preferences != null)
        {
            Editor edit = preferences.edit();
            edit.remove(UTM_CAMPAIGN);
            edit.remove(UTM_SOURCE);
            edit.remove(UTM_MEDIUM);
            edit.remove(UTM_VIRAL_ID);

            // apply updates memory at once and writes to disk in the background.
            edit.apply();
            Log.i(TAG, "Utm params cleared");
        }
    }

    public static UtmParameters getUtmParameters(SharedPreferences preferences)
    {
        if (preferences == null)
        {
            // The same defaults that an empty preferences file would give.
            return new UtmParameters("", "", "", 0L);
        }

        String campaign = preferences.getString(UtmUtil.UTM_CAMPAIGN, "");
        String source = preferences.getString(UtmUtil.UTM_SOURCE, "");
        String medium = preferences.getString(UtmUtil.UTM_MEDIUM, "");
        long viralId = preferences.getLong(UTM_VIRAL_ID, 0L);

        return new UtmParameters(campaign, source, medium, viralId);
    }

    public static void saveUtmParameters(SharedPreferences preferences, Intent intent)
    {
        Uri uri =  null;

        String utmParams = intent.getStringExtra(UTM_PARAMS_KEY);
        if (utmParams != null && !utmParams.isEmpty())
        {
            // The extra holds a bare query string; a fixed scheme and host are prepended so
            // Uri.parse yields a URI whose query parameters can be read.
            uri = Uri.parse("http://h?" + utmParams);
        }
        else if (intent.getData() != null)
        {
            // Used only when the extra is missing or empty.
            uri = intent.getData();
        }

        if (uri != null)
        {
            saveUtmParametersFromUri(preferences, uri);
        }
    }

    public static void saveUtmParametersFromUri(SharedPreferences preferences, Uri uri)
    {
        if(preferences == null || uri == null)
        {
            return;
        }
        Log.i(TAG, "Saving params " + uri.getQuery());

        String facebookCampaign = uri.getQueryParameter("fb_source");
        String facebookMedium = uri.getQueryParameter("fb_ref");
        String ref = uri.getQueryParameter("ref");
        String request_ids = uri.getQueryParameter("request_ids");
        String gclid = uri.getQueryParameter("gclid");

        String utmCampaign = uri.getQueryParameter(UtmUtil.UTM_CAMPAIGN);
        String utmSource = uri.getQueryParameter(UtmUtil.UTM_SOURCE);
        String utmMedium = uri.getQueryParameter(UtmUtil.UTM_MEDIUM);
        String viralId = uri.getQueryParameter(UtmUtil.UTM_VIRAL_ID);

        // Each value starts as "unknown", is replaced by the first matching rule below, then by an
        // explicit utm_ parameter.
        String source = UNKNOWN_VALUE;
        String medium = UNKNOWN_VALUE;
        String campaign = UNKNOWN_VALUE;

        // Rules are checked in the order fb_source, ref, request_ids, gclid; for example
        // fb_source=feed&ref=bookmarks gives source Facebook, campaign feed, medium bookmarks.
        if (facebookCampaign != null && !facebookCampaign.isEmpty())
        {
            source = FACEBOOK_VALUE;
            campaign = facebookCampaign;
            if (facebookMedium != null && !facebookMedium.isEmpty())
            {
                medium = facebookMedium;
            }
            else if (ref != null && !ref.isEmpty())
            {
                medium = ref;
            }
            else
            {
                medium = FACEBOOK_VALUE;
            }
        }
        else if (ref != null && !ref.isEmpty())
        {
            source = FACEBOOK_VALUE;
            campaign = ref;
            medium = FACEBOOK_VALUE;
        }
        else if (request_ids != null && !request_ids.isEmpty())
        {
            source = "invite";
            campaign = "invite";
            medium = FACEBOOK_VALUE;
        }
        else if(gclid != null && !gclid.isEmpty())
        {
            // Only the source is set here, so medium and campaign stay "unknown" unless utm_
            // parameters supply them.
            source = "AdWords";
        }

        // Explicit utm_ values win over inferred ones; adding utm_source=newsletter to the example
        // above makes the source newsletter while campaign and medium stay.
        if(utmCampaign != null && !utmCampaign.isEmpty())
        {
            campaign = utmCampaign;
        }

        if(utmSource != null && !utmSource.isEmpty())
        {
            source = utmSource;
        }

        if(utmMedium != null && !utmMedium.isEmpty())
        {
            medium = utmMedium;
        }

        Editor edit = preferences.edit();

        // stored values are only overwritten when at least one of them is known
        if(!(source.equals(UNKNOWN_VALUE) && medium.equals(UNKNOWN_VALUE) && campaign.equals(UNKNOWN_VALUE)))
        {
            edit.putString(UtmUtil.UTM_SOURCE, source);
            edit.putString(UtmUtil.UTM_MEDIUM, medium);
            edit.putString(UtmUtil.UTM_CAMPAIGN, campaign);
        }

        // viral id is only written when present; stored as long to match getUtmParameters
        if(viralId != null && !viralId.isEmpty())
        {
            // A non-numeric id such as "abc" is logged and skipped, leaving any stored id in
            // place; "123" is stored as 123.
            try
            {
                edit.putLong(UtmUtil.UTM_VIRAL_ID, Long.parseLong(viralId));
                Log.i(TAG, "Saving viral id - " + viralId);
            }
            catch (NumberFormatException e)
            {
                Log.w(TAG, "Invalid viral id - " + viralId);
            }
        }

        // Applied even when nothing was put, in which case the stored values stay as they were.
        edit.apply();
    }
}
