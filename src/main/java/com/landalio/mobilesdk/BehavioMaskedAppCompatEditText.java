/*
 * Forwards its constructors to BehavioAnonymousAppCompatEditText and changes nothing else, so it
 * behaves exactly as that field does.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioMaskedAppCompatEditText extends BehavioAnonymousAppCompatEditText {

	public BehavioMaskedAppCompatEditText(Context context) {
		super(context);
	}

	public BehavioMaskedAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BehavioMaskedAppCompatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
