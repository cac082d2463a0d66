/*
 * Behaves as BehavioAnonymousEditText except for its field type, which each constructor overwrites
 * after the super constructor has run.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A field of type {@link BehavioTimings#FIELD_TYPE_MASKED_TEXT_ALPHANUM} that records positions in place
 * of the typed keys, as {@link BehavioAnonymousEditText} does.
 */
public class BehavioMaskedEditText extends BehavioAnonymousEditText {

	public BehavioMaskedEditText(Context context) {
		super(context);
		// The type is set after super runs, so anything the super constructor did with fieldType
		// saw the earlier value, not this one.
		this.fieldType = BehavioTimings.FIELD_TYPE_MASKED_TEXT_ALPHANUM;
	}

	public BehavioMaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.fieldType = BehavioTimings.FIELD_TYPE_MASKED_TEXT_ALPHANUM;
	}

	public BehavioMaskedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.fieldType = BehavioTimings.FIELD_TYPE_MASKED_TEXT_ALPHANUM;
	}
}
