package eu.jaltevia.common;

import android.content.Intent;

/**
 * Receives the activity results that {@link ActivityEventDispatcher} relays.
 */
public interface ActivityEventsListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
