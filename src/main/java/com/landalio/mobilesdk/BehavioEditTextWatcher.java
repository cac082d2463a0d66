package com.landalio.mobilesdk;

import android.text.Editable;

/*
 * Used for tracking Alphanum or Username fields
 */
public class BehavioEditTextWatcher extends EditTextWatcher {
	private static final String TAG = "BehavioEditTextWatcher";

	protected BehavioEditTextWatcher(String fieldName) {
		super(fieldName);
	}

	public void onTextChanged(CharSequence text, int start, int before,
			int count) {
	}

	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
		oldTextString= text.toString();
		// End of the replaced range, where afterTextChanged() expects the new character.
		oldTextPosition=count+start;
	}

	public void afterTextChanged(Editable text) {
		long down = BehavioTimings.getLastTouchTime() - getStartTime();
		long up = System.currentTimeMillis() - getStartTime();

		String newUsernameString = text.toString();
		// Equal lengths, a same-size replacement, also count as a delete and record key 8.
		if (oldTextString.length() >= text.length()) { // DELETE character
			// TODO only support for deleting characters at the end of a string
			int c=oldTextString.length()-text.length()+1;
			// Deleting one character gives c = 2, moving the position back by two.
			oldTextPosition-=c;
			addKeyButton(0, 8, up); // down up
		} else {
			if (newUsernameString.length() > 0) {
				// oldTextPosition must be below the new length, or charAt throws.
				int newChar = newUsernameString.charAt(oldTextPosition);
				if (BehavioTimings.getLastTouchTime() != -1) {
					addKeyButton(0, newChar, down); // down
					addKeyButton(1, newChar, up); // up
				} else {
					addKeyButton(0, newChar, up); // up
				}
			}
		}
	}

	@Override
	protected final String getDTag() {
		return TAG;
	}
}
