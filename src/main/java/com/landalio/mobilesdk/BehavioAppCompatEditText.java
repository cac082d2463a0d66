/*
 * A concrete AppCompat field that only forwards its three constructors; the field name and the
 * cut, copy and paste reporting come from its super class.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioAppCompatEditText extends BehavioAbstractAppCompatEditText {

	public BehavioAppCompatEditText(Context context) {
		super(context);
	}

	public BehavioAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BehavioAppCompatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
