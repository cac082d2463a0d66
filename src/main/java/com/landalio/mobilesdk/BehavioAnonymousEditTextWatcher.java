package com.landalio.mobilesdk;

import android.text.Editable;

public class BehavioAnonymousEditTextWatcher extends EditTextWatcher {
	private static final String TAG = "BehavioAnonymousEditTextWatcher";

	/*
	 * Private variables
	 */
	private int passwordAnonCount = 0;

	protected BehavioAnonymousEditTextWatcher(String fieldName) {
		super(fieldName);
	}

	public void onTextChanged(CharSequence text, int start, int before,
			int count) {
		// Only used when getLastTouchTime() is not -1; otherwise this would be negative.
		long down = BehavioTimings.getLastTouchTime() - getStartTime();
		long up = System.currentTimeMillis() - getStartTime();

		// Net length change: below zero is a deletion, exactly 1 a typed character; 0 or more than
		// 1, such as a paste, records nothing.
		int c = count - before;

		if(c<0) { // DELETE character
			// passwordAnonCount is not increased
			addKeyButton(0, -1, up); // down up
		} else if(c==1) {
			if (BehavioTimings.getLastTouchTime() != -1) {
				addKeyButton(0, 0, down); // down
				addKeyButton(1, 0, up); // up
			} else {
				addKeyButton(0, 0, up); // up
			}
		}
	}

	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
	}

	public void afterTextChanged(Editable text) {
	}

	@Override
	protected final void addKeyButton(int type, int key, long time) {
		// the real key is replaced by the running character count; the deletion marker -1 stays
		super.addKeyButton(type, (key == -1) ? key : passwordAnonCount, time);

		// Only an up advances the count, so a down/up pair share one index: two typed characters
		// give keys 0,0 then 1,1. Deletions and characters recorded without a touch time add only
		// type 0 and keep the count.
		if (type == 1) {
			passwordAnonCount++;
		}
	}

	@Override
	protected void clear() {
		super.clear();

		passwordAnonCount = 0;
	}
	
	@Override
	protected final String getDTag() {
		return TAG;
	}
}
