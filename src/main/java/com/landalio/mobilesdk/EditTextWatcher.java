package com.landalio.mobilesdk;

import android.text.TextWatcher;

import org.json.JSONArray;

/**
 * Holds one field's events as [type, key, time] arrays, with times in ms since this watcher was
 * created.
 */
public abstract class EditTextWatcher extends FieldTiming implements TextWatcher {
	private String fieldName;

	private JSONArray JSONArrayEditTextTimings = new JSONArray();

	protected String oldTextString;
	protected int oldTextPosition;

	/*
	 * Creation time; recorded timings are relative to it
	 */
	protected final long startTime;

	protected EditTextWatcher(String fieldName) {
		// E.g. an event 1500 ms after construction is stored with time 1500.
		startTime = System.currentTimeMillis();

		this.fieldName = fieldName;
	}

	protected final void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	protected final JSONArray getJSONArrayEditTextTimings() {
		return JSONArrayEditTextTimings;
	}

	protected final long getStartTime() {
		return startTime;
	}

	@Override
	protected final String getTimingString() {
		return JSONArrayEditTextTimings.toString();
	}

	@Override
	protected final String getFieldCode() {
		return fieldName;
	}

	protected void clear() {
		// A new array replaces the old one, so an array returned earlier keeps its entries.
		// lastType, lastKey and lastTime are not reset.
		JSONArrayEditTextTimings = new JSONArray();
	}

	private int lastType = -1;
	private int lastKey = -1;
	private long lastTime = -1;

	/**
	 * Register all key/touch events:
	 * Add event type: down or up
	 * Add key type
	 * Add event timing
	 * 
	 * For event type: down (0), up (1)
	 * For key type: password type characters are not tracked/recorded, 
	 * but they still counted by passwordAnonCount 
	 * 
	 * Overridden in BehavioAnonymousEditTextWatcher
	 * 
	 * Used by BehavioAnonymousEditTextWatcher.onTextChanged()
	 * Used by BehavioEditTextWatcher.afterTextChanged()
	 * 
	 * @param type
	 * @param key
	 * @param time
	 */
	protected void addKeyButton(int type, int key, long time) {
		if (JSONArrayEditTextTimings != null) {
			JSONArray temparray = new JSONArray();

			temparray.put(type);
			temparray.put(key);
			temparray.put(time);

			JSONArrayEditTextTimings.put(temparray);
			
			if (type == 1) {
				// An up following a down of the same key logs the hold time, e.g. a down at 1200
				// and an up at 1290 logs 90.
				if (lastKey == key && lastType == 0) {
					// TODO - calculate timing between key down/up for all keys and store it in some map

					long timing = time-lastTime;
					LogBridge.i(getDTag(), fieldName+".timing: "+timing);
				}
			}
			lastType = type;
			lastKey = key;
			lastTime = time;
		}
	}
	
	protected abstract String getDTag();
	
}
