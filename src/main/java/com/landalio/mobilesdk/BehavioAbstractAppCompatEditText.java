/*
 * Adds a field name and a cut, copy and paste listener to an AppCompat text field. Every text
 * context menu action runs normally and is then reported through BehavioAbstractEditText's shared
 * notifier.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Super class of the AppCompat fields: a field name, and the cut, copy and paste listener that
 * {@link BehavioAbstractEditText} also tells.
 */
abstract class BehavioAbstractAppCompatEditText extends AppCompatEditText {

	/**
	 * A field keeps this name until setFieldName is called.
	 */
	private String fieldName = "defaultFieldName";

	private OnCutCopyPasteListener onCutCopyPasteListener = null;

	public BehavioAbstractAppCompatEditText(Context context) {
		super(context);
	}

	public BehavioAbstractAppCompatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BehavioAbstractAppCompatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public final String getFieldName() {
		return fieldName;
	}

	public final void setOnCutCopyPasteListener(OnCutCopyPasteListener onCutCopyPasteListener) {
		this.onCutCopyPasteListener = onCutCopyPasteListener;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// The platform action runs before the listener is told, so a listener sees the text as it
		// is after the cut or paste.
		boolean consumed = super.onTextContextMenuItem(id);
		BehavioAbstractEditText.notifyCutCopyPaste(onCutCopyPasteListener, id);
		return consumed;
	}
}
