/*
 * Stand-in (stubs/) for the ads SDK's listener of ad loading events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
