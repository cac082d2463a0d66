/*
 * Three callbacks, one for each context menu action: cut, copy and paste.
 */
package com.landalio.mobilesdk;

/**
 * Told when the user cuts, copies or pastes through a field's text context menu.
 */
public interface OnCutCopyPasteListener {

	void onCut();

	void onCopy();

	void onPaste();
}
