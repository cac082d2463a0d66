package com.landalio.mobilesdk;

import android.view.View;

/**
 * A monitored input field, as registered with {@link BehavioTimings#addDelegate(BehavioEditTextDelegate, android.content.Context)}.
 */
public interface BehavioEditTextDelegate {

    /**
     * @return the field type written in the export, for example {@link BehavioTimings#FIELD_TYPE_TEXT_ALPHANUM}
     */
    String getFieldType();

    /**
     * @return the name that identifies the field in the export
     */
    String getFieldName();

    /**
     * @return the field's timings as JSON text, or null while it has none
     */
    String getFieldValue();

    /**
     * @return the field's timing, or null
     */
    FieldTiming getFieldTiming();

    /**
     * @return the view of the field
     */
    View getView();

    /**
     * Clears the field's text and timings.
     */
    void clearText();
}
