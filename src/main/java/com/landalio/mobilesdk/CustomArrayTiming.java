/*
 * An immutable holder of a field type, a field name and a JSON data array. The array is stored as
 * given, so later changes the caller makes to it show in this entry.
 */
package com.landalio.mobilesdk;

import org.json.JSONArray;

/**
 * A timing entry added by the application, exported as [type, name, data].
 */
class CustomArrayTiming {

    private final String fieldType;
    private final String fieldName;
    private final JSONArray data;

    CustomArrayTiming(String fieldType, String fieldName, JSONArray data) {
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.data = data;
    }

    String getFieldType() {
        return fieldType;
    }

    String getFieldName() {
        return fieldName;
    }

    JSONArray getData() {
        return data;
    }
}
