/*
 * Turns the intent that started the current Unity activity into a screen path and query values for
 * deep-link routing. getActivationPath marks the intent as consumed so the same launch is routed
 * once, while getActivationParam can be read any number of times.
 */
package eu.jaltevia.common.android.utils;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class DeepLinkController {

    public static final String DEEPLINK_CONSUMED_KEY = "DEEPLINK_CONSUMED_KEY";
    private static DeepLinkController instance = new DeepLinkController();
    public static DeepLinkController getInstance() { return instance; }

    public String getActivationPath()
    {
        Intent intent = UnityPlayer.currentActivity.getIntent();

        boolean consumedKey = intent.getBooleanExtra(DEEPLINK_CONSUMED_KEY, false);

        String path = "";

        // Once the flag is on the intent, later calls for the same intent return the empty string.
        if(!consumedKey)
        {
            intent.putExtra(DEEPLINK_CONSUMED_KEY, true);

            String screenSpecified = intent.getStringExtra("SCREEN_KEY");
            if(screenSpecified != null && !screenSpecified.isEmpty())
            {
                // An explicit non-empty SCREEN_KEY extra wins over the data URI.
                path = screenSpecified;
            }
            else
            {
                Uri data = intent.getData();
                if (data != null)
                {
                    String host = data.getHost();
                    String urlPath = data.getPath();

                    if (host != null)
                    {
                        path = host;

                        if (urlPath != null)
                        {
                            // For example a URI with host "shop" and path "/items/5" gives
                            // "shop/items/5"; without a host the path is ignored.
                            path += urlPath;
                        }
                    }
                }
            }
        }

        return path;
    }

    public String getActivationParam(String paramName)
    {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        Uri data = intent.getData();

        String param = null;
        if (data != null)
        {
            param = data.getQueryParameter(paramName);
        }

        // Missing data or a missing parameter gives the empty string, never null.
        return param != null ? param : "";
    }
}
