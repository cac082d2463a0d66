/*
 * Ties timing monitoring to the activity lifecycle. onCreate runs the subclass's initActivity and
 * then starts monitoring; pause and stop release it, while resume and restart start it again and
 * restore focus. Two flags make starting and releasing idempotent and restore focus at most once
 * per start.
 */
package com.landalio.mobilesdk;

import android.app.Activity;
import android.os.Bundle;

public abstract class BehavioAbstractActivity extends Activity {

	private static final String TAG = "BehavioAbstractActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String methodName = "onCreate() ";
		LogBridge.i(TAG, methodName + "savedInstanceState: " + savedInstanceState);
		super.onCreate(savedInstanceState);

		initActivity();
		addKeyDownListener();

	}

	protected abstract void initActivity();

	@Override
	protected void onDestroy() {
		String methodName = "onDestroy() ";
		LogBridge.i(TAG, methodName);

		BehavioTimings.destroy(this);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		String methodName = "onPause() ";
		LogBridge.i(TAG, methodName);

		removeKeyDownListener();

		super.onPause();
	}

	private boolean firstResume = true;

	@Override
	protected void onResume() {
		String methodName = "onResume() ";
		LogBridge.i(TAG, methodName);

		super.onResume();

		// On old Android the first resume right after onCreate neither re-adds the listener nor
		// restores focus; every later resume does both.
		if (!(BehavioTimings.isOldAndroid() && firstResume)) {
			addKeyDownListener();
			doRequestFocus();
		}
		firstResume = false;

	}

	@Override
	protected void onStop() {
		String methodName = "onStop() ";
		LogBridge.i(TAG, methodName);

		removeKeyDownListener();

		super.onStop();
	}

	@Override
	protected void onRestart() {
		String methodName = "onRestart() ";
		LogBridge.i(TAG, methodName);

		super.onRestart();

		addKeyDownListener();
		doRequestFocus();
	}

	/**
	 * True while beginMonitoring has run without a matching releaseContext, so repeated lifecycle
	 * calls never start or release twice.
	 */
	private Boolean keyDownListenerAdded = false;
	private boolean requestFocusCalled = false;

	private void addKeyDownListener() {

		synchronized (keyDownListenerAdded) {
			if (!keyDownListenerAdded) {
				BehavioTimings.beginMonitoring(this);
				keyDownListenerAdded = true;
			}
		}

	}

	private void removeKeyDownListener() {
		synchronized (keyDownListenerAdded) {
			if (keyDownListenerAdded) {
				BehavioTimings.releaseContext(this);
				keyDownListenerAdded = false;
				// Clearing this lets the first doRequestFocus after monitoring restarts restore
				// focus again.
				requestFocusCalled = false;
			}
		}

	}

	private void doRequestFocus() {

		synchronized (keyDownListenerAdded) {
			// Focus is restored only while monitoring is on, and only once until the next release.
			if (keyDownListenerAdded && !requestFocusCalled) {
				BehavioTimings.restoreFocus();
				requestFocusCalled = true;
			}
		}
	}

}
