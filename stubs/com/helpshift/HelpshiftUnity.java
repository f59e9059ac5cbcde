package com.helpshift;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Helpshift customer-support SDK's Unity bridge: it logs each push handed to it
 * under the tag "HelpshiftUnity".
 */
public class HelpshiftUnity {
	public static void handlePush(Context context, Map<String, String> data) {
		Log.i("HelpshiftUnity", "handlePush " + data);
	}
}
