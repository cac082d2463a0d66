/*
 * Forwards every touch to a target view. With no target, it reports outside touches to
 * BehavioTimings.recordTouch with the current time and pressure. In both cases, normal View
 * handling runs unless the target consumed the event.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay view that forwards touches to currentView or, when that is null, records outside touches
 * as the last touch time.
 */
public class OverlayView extends View {
	private static final String TAG = "OverlayView";

	/**
	 * View that receives the touch events, may be null
	 */
	private final View currentView;
	
	public OverlayView(Context context, View currentView) {
		super(context);
		
		this.currentView = currentView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isDispatchTouchEventDone = false;

		if (currentView != null) {
			// The target's result decides whether the event counts as consumed.
			isDispatchTouchEventDone = currentView.dispatchTouchEvent(event);
		} else {
			int action = event.getAction();
			
			if (action == MotionEvent.ACTION_OUTSIDE) {
				// Only ACTION_OUTSIDE is recorded; other actions fall through to the default
				// handling.
				BehavioTimings.recordTouch(getContext(), System.currentTimeMillis(), event.getPressure());
			}
		}

		// Default View handling runs when nothing was forwarded or the target did not consume the
		// event.
		if (!isDispatchTouchEventDone) {
			isDispatchTouchEventDone = super.onTouchEvent(event);
		}

		return isDispatchTouchEventDone;
	}
}
