/*
 * Stand-in for the push service's client (not served by any registry): register hands back a
 * fresh registration id for the sender; no message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		// Never contacts a server or throws, unlike the library's register.
		return String.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
