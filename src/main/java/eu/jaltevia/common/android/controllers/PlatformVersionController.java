/*
 * Reads device and runtime facts and hands them back as plain values: screen class, build strings,
 * system language, notification state, memory figures and battery readings. Every method is static
 * and independent, with no shared state. The locale, memory, battery and advertising id lookups
 * catch exceptions and fall back to -1, "en" or an empty id instead of throwing. The advertising
 * id is the one asynchronous path: it is fetched on a new background thread, then posted to the
 * main looper and passed to CallbackExecutor under the key "DeviceInfo:DeviceIdFound".
 */
package eu.jaltevia.common.android.controllers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import eu.jaltevia.common.android.CallbackExecutor;

import java.io.IOException;

public final class PlatformVersionController
{
    private static final String TAG = PlatformVersionController.class.getSimpleName();

    public static boolean isTablet(Context context, int treshold, boolean useTelephony)
    {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // The shorter side in raw pixels is used so the answer does not change with rotation.
        int widthHeightSmallerDisplayUnit = Math.min(display.getWidth(), display.getHeight());

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Converts the dp threshold to pixels; for example a treshold of 600 at density 2.0 gives
        // 1200, so a 1080 x 1920 screen falls below it.
        int pixelTreshold = (int)(treshold * metrics.density);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);

        // True when the caller asked to count a null telephony service as a tablet and
        // getSystemService returned null, or when the shorter side reaches the pixel threshold;
        // with useTelephony false only the size test applies.
        return (useTelephony && telephony == null) || (widthHeightSmallerDisplayUnit >= pixelTreshold);
    }

    public static String getManufacturerName(Context context)
    {
        return String.valueOf(Build.MANUFACTURER);
    }

    public static String getModel(Context context)
    {
        return String.valueOf(Build.MODEL);
    }
    
    public static String getOSVersion(Context context)
    {
        return Build.VERSION.RELEASE;
    }

    public static  String getPhoneLocale(Context context)
    {
        String locale = "en";
        try
        {
            // Takes the language code from the system-wide configuration via Resources.getSystem,
            // not from this app's resources; any exception leaves the "en" fallback.
            locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Cannot get phone locale");
        }
        return locale;
    }

    /**
     * The codes -1, 0 and 1 are what getPushNotificationsState returns to callers instead of the
     * enum itself.
     */
    public enum PushNotificationsState {
        UNSUPPORTED(-1),
        DISABLED(0),
        ENABLED(1);

        private int code;

        private PushNotificationsState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static int getPushNotificationsState(Context context) {
        PushNotificationsState pushNotificationsState;
        // Below KitKat the state is UNSUPPORTED without asking NotificationManagerCompat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            boolean areNotificationsEnabled = manager.areNotificationsEnabled();
            if(areNotificationsEnabled) {
                pushNotificationsState = PushNotificationsState.ENABLED;
            }
            else {
                pushNotificationsState = PushNotificationsState.DISABLED;
            }
        }
        else {
            pushNotificationsState = PushNotificationsState.UNSUPPORTED;
        }

        return pushNotificationsState.getCode();
    }

    /**
     * Returns at once; the id arrives later on the main thread as a string, with null sent as the
     * empty string.
     */
    public static void obtainAdvertisingId(final Context context)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                // Runs on the new thread because the advertising id lookup blocks and must stay
                // off the main thread.
                final String id = getAdvertisingId(context);
                // A Handler on the context's main looper makes the callback run on the main thread
                // rather than on this worker.
                Handler mHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable()
                {
                    public void run()
                    {
                        String idToSend = id;
                        if (idToSend == null)
                        {
                            idToSend = "";
                        }
                        CallbackExecutor.CallCSharpCallback("DeviceInfo:DeviceIdFound", idToSend);
                    }
                };
                mHandler.post(myRunnable);
            }
        };
        thread.start();
    }

    /**
     * Returns the empty string when any exception is thrown; a null from adInfo.getId() is passed
     * through and turned into "" by obtainAdvertisingId.
     */
    private static String getAdvertisingId(Context context)
    {
        String googleAdId = "";
        try
        {
            // must be called from background thread only
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null)
            {
                googleAdId = adInfo.getId();
            }
        }
        catch(IllegalStateException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        catch(GooglePlayServicesRepairableException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        catch(IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        catch(GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        catch (Exception e)
        {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return googleAdId;
    }

    public static float getTotalMemory(Context context)
    {
        float totMem = -1;
        try
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // Converts bytes to MB by dividing by 1048576; for example 4294967296 bytes gives
            // 4096.0. The result stays -1 when the lookup throws.
            totMem = (float)mi.totalMem / (1024 * 1024);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get total memory");
        }
        return totMem;
    }

    public static float getFreeMemory(Context context)
    {
        float freeSizeMegs = -1;
        try
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            freeSizeMegs = (float)mi.availMem / (1024 * 1024);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get free memory");
        }

        return freeSizeMegs;
    }

    /**
     * Unlike the two methods above, this measures this process's Java heap via Runtime, not system
     * memory: heap currently allocated minus its free part, in MB.
     */
    public static float getUsedMemory(Context context)
    {
        float usedSizeMegs = -1;
        try
        {
            Runtime info = Runtime.getRuntime();

            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();

            // For example 64 MB allocated with 24 MB free gives 40 MB used.
            long usedSize = totalSize - freeSize;

            usedSizeMegs = (float)usedSize / (1024*1024);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get used memory");
        }

        return usedSizeMegs;
    }

    public static float getBatteryLevel(Context context)
    {
        float batteryLevel = -1;
        try
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null when there is none.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if(null != batteryStatus)
            {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level != -1 && scale != -1)
                {
                    // Scales to a percentage; for example level 45 on scale 50 gives 90.0. If
                    // either extra is missing the result stays -1.
                    batteryLevel = ((float) level / scale) * 100.0f;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get battery level");
        }

        return batteryLevel;
    }

    public static int getBatteryStatus(Context context)
    {
        int status =  -1;
        try
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if(null != batteryStatus)
            {
                // The raw BatteryManager status constant passed through as its int; -1 when the
                // extra or the intent is missing.
                status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get battery status");
        }

        return status;
    }

    /**
     * Private because the class has only static members.
     */
    private PlatformVersionController()
    {

    }

}
