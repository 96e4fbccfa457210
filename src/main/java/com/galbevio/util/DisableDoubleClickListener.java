/*
 * A base listener that drops taps arriving within a second of the last accepted one. Subclasses
 * put their action in clicked, because onClick is final.
 */
package com.galbevio.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than a second after the last one it passed
 * on, so that a double tap does not start the same action twice.
 */
public abstract class DisableDoubleClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_INTERVAL = 1000;
	/**
	 * Starts at minus one interval, so the very first tap passes even just after boot: at
	 * elapsedRealtime 500, 500 - (-1000) = 1500 is not under 1000.
	 */
	private long lastClickTime = -MIN_CLICK_INTERVAL;

	@Override
	public final void onClick(View v) {
		// elapsedRealtime is monotonic, so changes to the wall clock neither block nor unblock
		// taps.
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime < MIN_CLICK_INTERVAL) {
			return;
		}
		// Only accepted taps move the window. A tap that is ignored does not extend it.
		lastClickTime = now;
		clicked(v);
	}

	public abstract void clicked(View v);
}
