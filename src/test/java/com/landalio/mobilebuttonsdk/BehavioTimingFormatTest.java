/*
 * Checks the JSON payload that a BehavioTimingFormat subclass builds from the timings passed to
 * addTimingData. KeyPayload registers three targets under ids 1 to 3, one each of the normal,
 * anonymous and masked types, and its helpers write key events with fixed touch values and chosen
 * Statistics. buildPayload returns an array made of a header entry, one entry per target with its
 * events, and, last, the array passed in. The tests cover the tag layout of an event, the sensor
 * and numeric-code options, the list of filtered tags, and the refusal of bad targets.
 */
package com.landalio.mobilebuttonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Build;

import com.landalio.mobilesdk.utils.Statistics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BehavioTimingFormatTest {

    /** The library's caller subclasses the format, as the README shows. */
    static class KeyPayload extends BehavioTimingFormat {
        /**
         * The ids given here are the target numbers that key() and press() take.
         */
        KeyPayload() {
            registerTarget("user", TARGET_TYPE_NORMAL, 1);
            registerTarget("pin", TARGET_TYPE_ANONYMOUS, 2);
            registerTarget("code", TARGET_TYPE_MASKED, 3);
        }

        /**
         * The fixed 10, 20, 4 and 6 come back as the pt entry, and the one sensor Statistics fills
         * every sensor slot.
         */
        void key(int target, int type, int key, long time, Statistics pressure, Statistics sensor) {
            addTimingData(target, type, key, time, 10, 20, 4, 6, pressure, new Statistics(), sensor, sensor,
                    sensor, sensor, sensor, sensor, sensor, sensor, -1);
        }

        void press(int target, int key) {
            // One press is a down event at 100 and an up event at 180, each with pressure 0.5 and
            // sensor value 1.
            key(target, TYPE_KEY_DOWN, key, 100, stats(0.5), stats(1));
            key(target, TYPE_KEY_UP, key, 180, stats(0.5), stats(1));
        }
    }

    private static Statistics stats(double... values) {
        Statistics statistics = new Statistics();
        for (double value : values) {
            statistics.add(value, 2);
        }
        return statistics;
    }

    private static String tags(JSONArray event) throws Exception {
        StringBuilder tags = new StringBuilder();
        // Tags start at index 3, after the type, key and time values that open every event.
        for (int i = 3; i < event.length(); i++) {
            tags.append(event.getJSONArray(i).get(0)).append(' ');
        }
        return tags.toString().trim();
    }

    @Test
    public void payloadHoldsTheEventsOfEveryTarget() throws Exception {
        KeyPayload payload = new KeyPayload();
        // The third value is past the limit of two and left out.
        payload.key(1, BehavioTimingFormat.TYPE_KEY_DOWN, 'a', 100, stats(0.5, 0.7, 100), stats(1, 3));
        payload.press(2, 'x');
        payload.press(2, 'y');
        payload.press(3, 'a');
        payload.press(3, 'b');

        JSONArray json = new JSONArray(payload.buildPayload(new JSONArray("[\"stats\"]")));

        JSONArray envelope = json.getJSONArray(0);
        assertEquals("bi", envelope.getString(0));
        assertEquals("android", envelope.getString(1));
        assertEquals(Build.MODEL, envelope.getJSONObject(2).getString("model"));
        assertEquals("1.9.6.0", envelope.getJSONObject(2).getString("version"));
        // With no sensor option switched on, the options object has no ms list.
        assertFalse(envelope.getJSONObject(3).has("ms"));

        JSONArray user = json.getJSONArray(1);
        assertEquals("f", user.getString(0));
        assertEquals("user", user.getString(1));
        JSONArray event = user.getJSONArray(2).getJSONArray(0);
        // The event opens with 0 for TYPE_KEY_DOWN, 97 for 'a' and the time 100.
        assertEquals("[0,97,100]", new JSONArray().put(event.get(0)).put(event.get(1)).put(event.get(2)).toString());
        assertEquals("pt pr prvar prmax prmin sx sxvar sxmax sxmin sy syvar symax symin ac acvar acmax acmin gy gyvar gymax gymin",
                tags(event));
        assertEquals("[\"pt\",10,20,4,6]", event.getJSONArray(3).toString());
        // Pressure values 0.5 and 0.7 give a mean of 0.6, a variance of ((0.1)^2 + (0.1)^2) / 2 =
        // 0.01 and a maximum of 0.7.
        assertEquals("[\"pr\",0.6]", event.getJSONArray(4).toString());
        assertEquals("[\"prvar\",0.01]", event.getJSONArray(5).toString());
        assertEquals("[\"prmax\",0.7]", event.getJSONArray(6).toString());
        // The sensor values 1 and 3 give 2, their mean, in each of the three ac places.
        assertEquals("[\"ac\",2,2,2]", event.getJSONArray(16).toString());

        // Anonymous and masked targets write positions in place of the keys.
        JSONArray pin = json.getJSONArray(2);
        assertEquals("fa", pin.getString(0));
        JSONArray pinEvents = pin.getJSONArray(2);
        // Positions count key presses: x writes 0 on both its down and up events, and y writes 1.
        assertEquals("[0, 0, 1, 1]", "[" + pinEvents.getJSONArray(0).getInt(1) + ", " + pinEvents.getJSONArray(1).getInt(1)
                + ", " + pinEvents.getJSONArray(2).getInt(1) + ", " + pinEvents.getJSONArray(3).getInt(1) + "]");
        JSONArray codeEvents = json.getJSONArray(3).getJSONArray(2);
        assertEquals("fm", json.getJSONArray(3).getString(0));
        assertEquals(-1, codeEvents.getJSONArray(0).getInt(1));
        // Masked positions are negative and start at -1, so the first press writes -1 and the
        // second press, at index 2, writes -2.
        assertEquals(-2, codeEvents.getJSONArray(2).getInt(1));

        // The array passed to buildPayload comes back unchanged as the last element.
        assertEquals("[\"stats\"]", json.getJSONArray(4).toString());
    }

    @Test
    public void sensorsListedUnderMsAndNumericCodes() throws Exception {
        KeyPayload payload = new KeyPayload();
        payload.accelerationEnabled = true;
        payload.gyroscopeEnabled = true;
        // Numeric codes replace the tag names, so the tag list checked below is made of numbers.
        payload.setNumericCodes(true);
        payload.press(1, 'a');

        JSONArray json = new JSONArray(payload.buildPayload(new JSONArray()));

        assertEquals("[4,8]", json.getJSONArray(0).getJSONObject(3).getJSONArray("ms").toString());
        JSONArray event = json.getJSONArray(1).getJSONArray(2).getJSONArray(0);
        assertEquals("12 0 2 3 13 15 16 17 19 20", tags(event));
    }

    @Test
    public void filteredValuesListTagsMissingFromEveryEvent() throws Exception {
        KeyPayload payload = new KeyPayload();
        payload.key(1, BehavioTimingFormat.TYPE_KEY_DOWN, 'a', 100, new Statistics(), stats(1));
        payload.key(1, BehavioTimingFormat.TYPE_KEY_UP, 'a', 160, new Statistics(), stats(1));

        JSONObject options = new JSONArray(payload.buildPayload(new JSONArray())).getJSONArray(0).getJSONObject(3);

        // fv names each target together with the tags missing from all of its events: the four
        // pressure tags, because every pressure Statistics is empty, and in a second group the
        // sensor variance tags, which are absent when each sensor Statistics holds one value.
        JSONArray fv = options.getJSONArray("fv").getJSONArray(0);
        assertEquals("f", fv.getString(0));
        assertEquals("user", fv.getString(1));
        assertEquals("[\"pr\",\"prvar\",\"prmax\",\"prmin\"]", fv.getJSONArray(2).getJSONArray(0).toString());
        assertEquals("[\"acvar\",\"gyvar\",\"sxvar\",\"syvar\"]", fv.getJSONArray(2).getJSONArray(1).toString());
    }

    @Test
    public void targetsAreRefusedTwiceOrOfUnknownType() {
        KeyPayload payload = new KeyPayload();
        // Refused in turn: a name that is already taken, the id already held by user, and the
        // unknown type x.
        String[][] refused = {{"user", "f", "9"}, {"other", "f", "1"}, {"third", "x", "8"}};
        for (String[] target : refused) {
            try {
                payload.registerTarget(target[0], target[1], Integer.parseInt(target[2]));
                fail(target[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
