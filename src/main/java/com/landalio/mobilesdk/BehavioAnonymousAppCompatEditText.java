/*
 * Adds nothing of its own: each constructor forwards to BehavioAbstractAppCompatEditText, so this
 * field gets the field name and the cut, copy and paste reporting from there.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioAnonymousAppCompatEditText extends BehavioAbstractAppCompatEditText {

	public BehavioAnonymousAppCompatEditText(Context context) {
		super(context);
	}

	public BehavioAnonymousAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BehavioAnonymousAppCompatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
