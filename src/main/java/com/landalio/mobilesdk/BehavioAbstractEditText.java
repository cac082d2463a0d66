/*
 * Extends EditText so that key presses and releases are recorded by an EditTextWatcher as time
 * offsets from the watcher's start time, exposed as JSON under a field name and type. textWatcher
 * is protected and null until set, and addListener registers it for text changes. When
 * BehavioTimings selects the default input connection, the IME's connection is wrapped so that
 * single typed letters, digits and sent key events are replayed through onKeyDown and onKeyUp,
 * where the timings are taken. Gaining focus adds the timing view listener, and losing field or
 * window focus removes the overlay. On old Android, a forward focus change instead bounces focus
 * through the next focusable view after a delay.
 */
package com.landalio.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * 
 * BehavioAbstractEditText
 * 
 * This is super class for all android.widget.EditText's capable of registering user input timings
 * 
 */
abstract class BehavioAbstractEditText extends EditText implements BehavioEditTextDelegate {

    public BehavioAbstractEditText(Context context) {
        super(context);
    }

    public BehavioAbstractEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehavioAbstractEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This method shouldn't be overridden.
     */
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus, for example to a dialog, removes the overlay.
        if (!hasWindowFocus) {
            BehavioTimings.removeOverlay();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * This method shouldn't be overridden.
     */
    protected final void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        boolean addViewListener = true;

        // On old releases a forward focus change does not add the view listener;
        // focus is moved on to the next focusable view instead.
        if (BehavioTimings.isOldAndroid()) {
            // Example: on old Android, moving forward into this field gives FOCUS_FORWARD, so no
            // listener is added here and a RequestFocusThread is started instead.
            addViewListener = direction != View.FOCUS_FORWARD;
        }

        if (!focused) {
            BehavioTimings.removeOverlay();
        }
        else {
            if (addViewListener) {
                addViewListener();
            }
            else {
                Context activity = BehavioTimings.getCurrentContext();
                // The bounce needs an Activity for runOnUiThread, so with no current context or a
                // non-Activity one, nothing happens and no listener is added. The thread starts
                // itself from its constructor, and its second focus gain arrives with FOCUS_DOWN
                // and takes the addViewListener branch.
                if ((activity != null) && (activity instanceof Activity)) {
                    // Focus is requested from a separate thread, not immediately
                    new RequestFocusThread((Activity) activity, getNextFocusableView());
                }
            }
        }
    }

    /**
     * set field name to identify it in JSON
     * 
     * @param fieldName
     *            String, field name
     */
    public final void setFieldName(String fieldName) {
        // The name is always kept here and is also passed on to the watcher when one exists.
        this.fieldName = fieldName;

        if (textWatcher != null) {
            textWatcher.setFieldName(fieldName);
        }
    }

    /**
     * get fieldName
     * 
     * @return String, fieldName
     */
    public final String getFieldName() {
        return fieldName;
    }

    /**
     * a method that clears the text in the field and notifies the {@link EditTextWatcher}
     */
    public final void clearText() {
        setText("");
        if (textWatcher != null) {
            // The watcher is told to clear after setText(""), which reaches it first as an
            // ordinary text change if it is registered.
            textWatcher.clear();
        }
    }

    /**
     * get JSONArray containing collected timings
     * 
     * @return {@link org.json.JSONArray} containing collected timings
     */
    protected final JSONArray getJSONArrayTimings() {
        // Null when no watcher is set.
        return (textWatcher != null) ? textWatcher.getJSONArrayEditTextTimings() : null;
    }

    public final String getFieldType() {
        return fieldType;
    }

    /**
     * @return the collected timings as JSON text, or null while there are none
     */
    public final String getFieldValue() {
        JSONArray timings = getJSONArrayTimings();
        // Both a missing watcher and an empty array give null rather than "[]".
        return (timings != null && timings.length() > 0) ? timings.toString() : null;
    }

    public final FieldTiming getFieldTiming() {
        return textWatcher;
    }

    public final View getView() {
        return this;
    }

    /**
     * set the listener told when the user cuts, copies or pastes through the text context menu
     *
     * @param onCutCopyPasteListener
     *            the listener, or null
     */
    public final void setOnCutCopyPasteListener(OnCutCopyPasteListener onCutCopyPasteListener) {
        this.onCutCopyPasteListener = onCutCopyPasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The menu action runs first, and the listener is told whether or not it consumed the
        // item.
        boolean consumed = super.onTextContextMenuItem(id);
        notifyCutCopyPaste(onCutCopyPasteListener, id);
        return consumed;
    }

    /**
     * Tells the listener, if any, about a cut, copy or paste menu item.
     */
    static void notifyCutCopyPaste(OnCutCopyPasteListener listener, int id) {
        if (listener == null) {
            return;
        }
        // Other menu ids, such as select all, reach no listener.
        if (id == android.R.id.cut) {
            listener.onCut();
        } else if (id == android.R.id.copy) {
            listener.onCopy();
        } else if (id == android.R.id.paste) {
            listener.onPaste();
        }
    }

    /**
     * 
     * PROTECTED VARS
     * 
     */

    protected EditTextWatcher textWatcher = null;

    // field name to identify it in JSON
    protected String fieldName = "defaultFieldName";

    // field type to identify it in JSON
    protected String fieldType = "f";

    private OnCutCopyPasteListener onCutCopyPasteListener = null;

    /**
     * 
     * PROTECTED
     * 
     */
    protected final void addListener() {
        addTextChangedListener(textWatcher);
    }

    /**
     * 
     * ABSTRACT
     * 
     */
    protected abstract String getDTag();

    /**
     * 
     * PRIVATE VARS
     * 
     */

    // Control hidden input
    private boolean isSoftKeyboard = true;

    /**
     * Marks the input as not coming from the on-screen keyboard.
     */
    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Once any key passes through before the IME, this stays false for the life of the view.
        // After that, only events from device ids at or below -1 count as soft keyboard.
        isSoftKeyboard = false;

        return super.onKeyPreIme(keyCode, event);
    }

    // Control HW input, filtering out duplicates
    private int lastKeyDownCode = -1;

    /**
     * Used to get timings for HW keys and onscreen virtual key commands.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            boolean isSoftKeyboard = isSoftKeyboard(event);

            // Omit HW event (when repeating the same key action, but not for soft keyboard)
            if (BehavioTimings.isUseDefaultInputConnection() && (lastKeyDownCode != keyCode)) {

                // A down is recorded only when the default input connection is in use and the code
                // differs from the last down, so the repeated downs of a held key are skipped.
                boolean useKeyboardTimings = !isSoftKeyboard;

                long sysTime = System.currentTimeMillis();
                long time = (event != null) ? event.getEventTime() : sysTime;

                // Hardware keys are timed by the clock now, soft keys by the last touch time from
                // BehavioTimings, each relative to the watcher's start time; for example, start
                // 1000 and clock 1350 give 350.
                long down = (useKeyboardTimings ? sysTime : BehavioTimings.getLastTouchTime())
                        - ((textWatcher != null) ? textWatcher.getStartTime() : time);

                textWatcher
                        .addKeyButton(0, (event != null) ? event
                                .getUnicodeChar() : 0, down);
            }

            // Remembered even when nothing was recorded; onKeyUp sets -2, which, like the initial
            // -1, matches no key code, so the next press of the same key counts again.
            lastKeyDownCode = keyCode;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used to get timings for HW keys and onscreen virtual key commands.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event != null) {
            // Omit on-screen keyboard keys unless the default input connection is used
            if (!BehavioTimings.isUseDefaultInputConnection() && isSoftKeyboard(event)) {
                // do nothing
            }
            // Passed key event
            else {
                // Ups are recorded for hardware keys always, and for soft-keyboard keys only when
                // the default input connection is used, which is the path the wrapper's replayed
                // keys take.
                long sysTime = System.currentTimeMillis();
                long time = (event != null) ? event.getEventTime() : sysTime;
                // Up times always use the clock relative to the watcher's start time; without a
                // watcher the value is computed but never stored.
                long up = sysTime
                        - ((textWatcher != null) ? textWatcher.getStartTime() : time);

                if (textWatcher != null) {
                    textWatcher.addKeyButton(1, (event != null) ? event
                            .getUnicodeChar() : 0, up);
                }
            }

            lastKeyDownCode = -2;
        }

        return super.onKeyUp(keyCode, event);
    }

    private boolean isSoftKeyboard(KeyEvent event) {
        boolean isSoftKeyboard = this.isSoftKeyboard;

        if (event != null) {
            // Events built with the two-argument KeyEvent constructor, as in the wrapper's
            // commitText, carry the virtual keyboard id -1 and so count as soft.
            isSoftKeyboard |= (event.getDeviceId() <= -1);
        }

        return isSoftKeyboard;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Wrap the input connection to capture key events
        if (BehavioTimings.isUseDefaultInputConnection()) {
            // With the default input connection, text and key events from the IME pass through the
            // wrapper so they can be timed; otherwise the framework's connection is returned
            // unchanged.
            InputConnection ic = new EditInputConnectionWrapper(
                    super.onCreateInputConnection(outAttrs));
            return ic;
        }
        else {
            return super.onCreateInputConnection(outAttrs);
        }
    }

    /**
     * 
     * Inner class
     * 
     */
    private class RequestFocusThread extends Thread {

        private final Activity activity;
        private final View nextFocusableView;

        public RequestFocusThread(Activity activity, View nextFocusableView) {
            this.activity = activity;
            this.nextFocusableView = nextFocusableView;

            start();
        }

        @Override
        public void run() {

            // Waits on this thread, so that the UI thread is not held up
            try {
                // Sleeping here for a second keeps the UI thread free; the focus calls must then
                // go back to the UI thread through runOnUiThread.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // do nothing
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Move focus away first
                    if (nextFocusableView != null) {
                        // Moving focus away first makes the following requestFocus a real focus
                        // change, so onFocusChanged runs again, this time with FOCUS_DOWN.
                        nextFocusableView.requestFocus();
                    }
                    // Request focus back to this field
                    requestFocus(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * 
     * PRIVATE
     * 
     */

    private void addViewListener() {
        BehavioTimings.addViewListener2(0, 0, -1, -1, this);
    }

    private View getNextFocusableView() {
        View focusableView = BehavioTimings.findNextFocus(this);

        // If there is no focusable fields or edit text is last field
        if ((focusableView == null) || (focusableView == this)) {

            View parentView = BehavioTimings.getParentView2(this);
            if (!BehavioTimings.isFocusableViewAdded() && (parentView != null)
                    && (parentView instanceof ViewGroup)) {
                View focusableText = new TextView(getContext());

                focusableText.setFocusable(true);
                focusableText.setFocusableInTouchMode(true);
                focusableText.setEnabled(false);
                ((ViewGroup) parentView).addView(focusableText, 0, 0);
                BehavioTimings.setFocusableViewAdded(true);
                focusableView = focusableText;
            }
        }
        return focusableView;
    }

    private class EditInputConnectionWrapper extends InputConnectionWrapper {

        private final InputConnection ic;

        EditInputConnectionWrapper(InputConnection ic) {
            // False makes the wrapper non-mutable; every method except commitText and sendKeyEvent
            // simply forwards to ic.
            super(ic, false);
            this.ic = ic;
        }

        public CharSequence getTextBeforeCursor(int n, int flags) {
            return ic.getTextBeforeCursor(n, flags);
        }

        public CharSequence getTextAfterCursor(int n, int flags) {
            return ic.getTextAfterCursor(n, flags);
        }

        public int getCursorCapsMode(int reqModes) {
            return ic.getCursorCapsMode(reqModes);
        }

        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            return ic.getExtractedText(request, flags);
        }

        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return ic.deleteSurroundingText(beforeLength, afterLength);
        }

        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return ic.setComposingText(text, newCursorPosition);
        }

        public boolean finishComposingText() {
            return ic.finishComposingText();
        }

        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Only a single letter or digit whose key types it is sent as that key; other text,
            // empty text included, is committed as it is.
            char first = (text.length() == 1) ? text.charAt(0) : ' ';
            // Example: "c" has numeric value 12, and 12 plus 19 is 31, KEYCODE_C, whose character
            // is 'c', so it is sent as a key; "7" gives KEYCODE_0 plus 7, which is KEYCODE_7. "C"
            // maps to the same key, but its character 'c' does not match, and longer text maps
            // from ' ', so both are committed as text.
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, Character.isDigit(first)
                    ? KeyEvent.KEYCODE_0 + Character.getNumericValue(first)
                    : Character.getNumericValue(first) + 19);
            // sendKeyDownUpEvent runs only when the key's character matches; if neither callback
            // reports the key handled, the text is committed through ic.
            boolean success = (key.getUnicodeChar() == first) && sendKeyDownUpEvent(key);

            if (success) {
                return success;
            }
            else {
                return ic.commitText(text, newCursorPosition);
            }
        }

        public boolean commitCompletion(CompletionInfo text) {
            return ic.commitCompletion(text);
        }

        public boolean setSelection(int start, int end) {
            return ic.setSelection(start, end);
        }

        public boolean performEditorAction(int editorAction) {
            return ic.performEditorAction(editorAction);
        }

        public boolean performContextMenuAction(int id) {
            return ic.performContextMenuAction(id);
        }

        public boolean beginBatchEdit() {
            return ic.beginBatchEdit();
        }

        public boolean endBatchEdit() {
            return ic.endBatchEdit();
        }

        public boolean sendKeyEvent(KeyEvent event) {
            // Key events from the IME go to this view's own onKeyDown and onKeyUp instead of to
            // ic, so down events are answered false and only up events drive the callbacks.
            boolean success = sendKeyDownUpEvent(event);

            return success;
        }

        private boolean sendKeyDownUpEvent(KeyEvent event) {
            boolean response = false;
            // One up event stands for a whole press: it is fed to onKeyDown and then to onKeyUp,
            // and the result is true if either handled it.
            if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
                response = onKeyDown(event.getKeyCode(), event);
                response |= onKeyUp(event.getKeyCode(), event);
            }

            return response;
        }

        public boolean clearMetaKeyStates(int states) {
            return ic.clearMetaKeyStates(states);
        }

        public boolean reportFullscreenMode(boolean enabled) {
            return ic.reportFullscreenMode(enabled);
        }

        public boolean performPrivateCommand(String action, Bundle data) {
            return ic.performPrivateCommand(action, data);
        }
    }
}
