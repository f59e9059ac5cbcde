package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. It keeps the activity that
 * created it, as Unity's player does, and logs each message sent to the game under the tag
 * "UnityPlayer" as "gameObject method message", so a run can read what the game would get.
 */
public class UnityPlayer {
	private static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}
}
