/*
 * Relays activity results to registered listeners through one shared instance created when the
 * class loads. An activity forwards each result into dispatchActivityResult, which calls every
 * subscribed listener in subscription order. Listeners join and leave through
 * subscribeForActivityEvents and unsubscribeFromActivityEvents. Null listeners are rejected with a
 * log message.
 */
package eu.jaltevia.common;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityEventDispatcher {

	private static final String TAG = ActivityEventDispatcher.class.getSimpleName();
	private static ActivityEventDispatcher instance = new ActivityEventDispatcher();
	private List<ActivityEventsListener> activityEventListeners;

	public static ActivityEventDispatcher getInstance()
	{
		return instance;
	}

	private ActivityEventDispatcher() {
		activityEventListeners = Collections.synchronizedList(new ArrayList<ActivityEventsListener>());
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A synchronized list still needs its lock held while iterating; otherwise a concurrent
		// subscribe can throw ConcurrentModificationException. A copy is iterated, so a listener
		// may also subscribe or unsubscribe from its own callback.
		synchronized (activityEventListeners) {
			for (ActivityEventsListener listener : new ArrayList<ActivityEventsListener>(activityEventListeners)) {
				listener.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void subscribeForActivityEvents(ActivityEventsListener eventsListener)
	{
		if(eventsListener != null) {
			synchronized (activityEventListeners) {
				// contains and add run under one lock, so two threads cannot both add the same
				// listener and have it called twice per result.
				if (!activityEventListeners.contains(eventsListener)) {
					activityEventListeners.add(eventsListener);
				} else {
					Log.w(TAG, "Already subscribed");
				}
			}
		} else {
			Log.e(TAG, "Cannot subscribe with null listener");
		}
	}

	public void unsubscribeFromActivityEvents(ActivityEventsListener eventsListener)
	{
		if(eventsListener != null) {
			// The synchronized list locks remove on its own; removing a listener that was never
			// subscribed changes nothing.
			activityEventListeners.remove(eventsListener);
		} else {
			Log.e(TAG, "Cannot unsubscribe with null listener");
		}
	}
}
