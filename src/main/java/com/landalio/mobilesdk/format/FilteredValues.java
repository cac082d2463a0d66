/*
 * Keeps two counters per tag, indexed by the tag's position in TAGS, which callers increment
 * directly. On export, a tag is listed, by name or by index, only when its counter equals the
 * event count, meaning the tag was filtered in every event.
 */
package com.landalio.mobilesdk.format;

import org.json.JSONArray;

/**
 * Per-tag counters of the values left out of a field's events: one counter for events where the tag
 * had no value, one for events where it was zero. The array index is the tag's numeric code.
 */
public class FilteredValues {

    /**
     * A tag's numeric code is its index here, so inserting or reordering tags changes the codes
     * written in exports.
     */
    private static final String[] TAGS = {
            "pr", "prvar", "prmax", "prmin",
            "ac", "acvar", "acmax", "acmin",
            "gy", "gyvar", "gymax", "gymin",
            "pt",
            "sx", "sxvar", "sxmax", "sxmin",
            "sy", "syvar", "symax", "symin"
    };

    public int[] filteredValuesNoValue = new int[TAGS.length];
    public int[] filteredValuesZeroValue = new int[TAGS.length];

    /**
     * Lists the tags that were filtered in every event.
     *
     * @param eventCount   the number of events
     * @param numericCodes true to write the tags as their numeric codes
     * @return [[tags with no value in every event], [tags with zero in every event]]
     */
    public JSONArray getFilteredValuesArray(int eventCount, boolean numericCodes) {
        JSONArray result = new JSONArray();
        result.put(tagsCounted(filteredValuesNoValue, eventCount, numericCodes));
        result.put(tagsCounted(filteredValuesZeroValue, eventCount, numericCodes));
        return result;
    }

    private static JSONArray tagsCounted(int[] counters, int eventCount, boolean numericCodes) {
        JSONArray tags = new JSONArray();
        for (int code = 0; code < TAGS.length; code++) {
            // The test is equality, not "at least": with 10 events, a counter of 10 lists the tag
            // and 9 does not. With 0 events, every untouched counter is 0, so every tag is listed.
            if (counters[code] == eventCount) {
                if (numericCodes) {
                    tags.put(code);
                } else {
                    tags.put(TAGS[code]);
                }
            }
        }
        return tags;
    }
}
