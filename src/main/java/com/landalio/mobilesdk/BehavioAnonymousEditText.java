/*
 * Sets up a text field whose typing is recorded anonymously. Each constructor runs init, which
 * marks the field as anonymous alphanumeric, attaches a watcher that records the running character
 * count in place of each typed character, and registers the view with BehavioTimings.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioAnonymousEditText extends BehavioAbstractEditText {
	private static final String TAG = "BehavioAnonymousEditText";

	protected long lastDown = 0;

	public BehavioAnonymousEditText(Context context) {
		super(context);

		// init runs after super so that getContext and getFieldName work on the built view.
		init();
	}

	public BehavioAnonymousEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public BehavioAnonymousEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Common init method called from constructors
	 */
	private void init() {
		this.fieldType = BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM;

		this.textWatcher = new BehavioAnonymousEditTextWatcher(getFieldName());
		// Every constructed instance stays registered for its context until BehavioTimings.destroy().
		BehavioTimings.addDelegate(this, getContext());

		if (!BehavioTimings.isUseDefaultInputConnection()) {
			addListener();
		}
	}

	@Override
	protected final String getDTag() {
		return TAG;
	}

}
