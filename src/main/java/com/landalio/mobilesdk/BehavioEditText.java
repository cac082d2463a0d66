package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioEditText extends BehavioAbstractEditText {
	private static final String TAG = "BehavioEditText";

	/**
	 * Common init method called from constructors
	 */
	private void init() {
		this.textWatcher = new BehavioEditTextWatcher(getFieldName());
		// Every constructed instance stays registered for its context until BehavioTimings.destroy().
		BehavioTimings.addDelegate(this, getContext());

		// isUseDefaultInputConnection() always returns false, so addListener() always runs.
		if (!BehavioTimings.isUseDefaultInputConnection()) {
			addListener();
		}
	}

	/*
	 * Public constructors
	 */

	public BehavioEditText(Context context) {
		super(context);

		init();
	}

	public BehavioEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public BehavioEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	@Override
	protected final String getDTag() {
		return TAG;
	}

}
