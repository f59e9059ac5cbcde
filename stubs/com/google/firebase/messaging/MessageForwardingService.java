package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Firebase's Unity bridge service, which is not served: it takes each intent that the
 * activity forwards, logs it under the tag "MessageForwardingService", and stops.
 */
public class MessageForwardingService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MessageForwardingService", "forwarded " + intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
