/*
 * Stand-in for the push service's device check (not served by any registry): every device
 * here can take the stand-in's registration, so the check passes.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/**
	 * Empty, so it never throws, unlike the library on an unfit device.
	 */
	public static void checkDevice(Context context) {
	}
}
