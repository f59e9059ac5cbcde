/*
 * Unity player activity, built on the web view plugin activity, that hooks into the lifecycle for
 * app-wide concerns. Activity results are passed to ActivityEventDispatcher, so subscribed
 * listeners such as the billing controller receive them. Each resume saves UTM parameters from the
 * current intent into the "preferences" store and clears shown notifications. Resume also sets
 * isAppVisible, which pause clears again. New intents are forwarded to the messaging forwarding
 * service as a receive action before they become the current intent.
 */
package eu.jaltevia.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;
import com.onevcat.uniwebview.AndroidPlugin;

import eu.jaltevia.common.android.utils.UtmUtil;

public class MainPlayerNativeActivity extends AndroidPlugin {
	private static final String TAG = MainPlayerNativeActivity.class.getSimpleName();
	public static boolean isAppVisible = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "MainPlayerNativeActivity picked onActivityResult. Request: " + requestCode + ", result: " + resultCode);
		// pretty ugly ... Need to relay activity result event to all listeners ...
		ActivityEventDispatcher.getInstance().dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		Context appContext = getApplicationContext();
		SharedPreferences preferences = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// This runs on every resume, so after onNewIntent it reads the newly set intent rather
		// than the launch intent.
		UtmUtil.saveUtmParameters(preferences, getIntent());
	    super.onResume();
	    // clear notification bar
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancelAll();

		// This is a public static flag, so it reflects the most recent resume or pause of any
		// instance.
		isAppVisible = true;
	}

	@Override
	public void onPause() {
	    super.onPause();
		isAppVisible = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Intent messageForwardingIntent = new Intent(this, MessageForwardingService.class);
		messageForwardingIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		messageForwardingIntent.putExtras(intent);
		messageForwardingIntent.setData(intent.getData());
		startService(messageForwardingIntent);
	    super.onNewIntent(intent);
	    // After this, getIntent returns the new intent, which the UTM save in onResume then reads.
	    setIntent(intent);
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any player still held in mUnityPlayer is quit and cleared before super.onCreate runs.
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		// Preload the AsyncTask class
		try { 
			// Loading the class here initializes it on this thread. Any failure is swallowed, so
			// startup continues.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable t) {}

		super.onCreate(savedInstanceState);
		Log.d(TAG, "MainPlayerNativeActivity created");
	}
}
