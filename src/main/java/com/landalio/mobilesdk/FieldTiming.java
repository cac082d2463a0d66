package com.landalio.mobilesdk;

import com.landalio.mobilesdk.format.FilteredValues;

/**
 * The recorded timings of one field.
 */
public abstract class FieldTiming {

    /**
     * Counters of the values filtered out of the field's events.
     */
    protected final FilteredValues filteredValues = new FilteredValues();

    /**
     * @return the timings as JSON text
     */
    protected abstract String getTimingString();

    /**
     * @return the code that lists the field in the page entry
     */
    protected abstract String getFieldCode();
}
