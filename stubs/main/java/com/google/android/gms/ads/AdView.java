/*
 * Stand-in (stubs/) for the ad banner of the ads SDK, which is not available here.
 * No ad service is reachable, so loadAd always reports through the listener that no ad loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	// The error code for "no ad to show"
	private static final int NO_FILL = 3;

	private AdListener mAdListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (mAdListener != null) {
			mAdListener.onAdFailedToLoad(NO_FILL);
		}
	}
}
