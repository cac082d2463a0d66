/*
 * Holds JSON array text that is checked on construction, and wraps it in an object under the key
 * "data" when a record is exported.
 */
package com.cyvevex.digipass.sdk.utils.cddc;

import com.cyvevex.digipass.sdk.utils.cddc.support.ArgumentValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typing-biometrics data attached to a record with {@link CDDCData#setLandaLioData(LandaLioData)}.
 */
public class LandaLioData {

    private final String data;

    /**
     * Creates the data from the JSON array text that
     * {@code com.landalio.mobilesdk.BehavioTimings.getTimingsAsJSONString()} returns.
     *
     * @param data JSON array text.
     * @throws CDDCSDKException If the text is null, empty or not a JSON array.
     */
    public LandaLioData(String data) throws CDDCSDKException {
        // Both checks report the same code, -5536, so the caller cannot tell null, empty and
        // non-array text apart.
        ArgumentValidator.requireNonEmptyText(data, -5536);
        ArgumentValidator.requireValidJsonArray(data, -5536);
        this.data = data;
    }

    /**
     * Returns the data as a JSON object holding the array under "data".
     *
     * @return The JSON object.
     * @throws JSONException If the array cannot be read.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The stored text is parsed again on every call; no parsed array is kept.
        json.put("data", new JSONArray(this.data));
        return json;
    }
}
