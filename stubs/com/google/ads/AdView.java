/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain View that
 * layouts can hold, whose loadAd loads and shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing in this stub, unlike the real AdView, which requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
