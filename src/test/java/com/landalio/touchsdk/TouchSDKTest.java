/*
 * Robolectric tests that drive TouchSDK with synthetic MotionEvents and shadow sensor events, then
 * parse the JSON string from addData to check gesture records, sensor statistics, raw readings and
 * the field event log. setUp builds a fresh activity holding four stacked 300x60 fields. Each test
 * then creates a TouchSDK over the root layout, feeds input through the swipe or drag helpers, and
 * reads results through records, eventLog and event. The helpers rely on one layout of the addData
 * output: the record list sits under "data" at index 1 of the second-to-last entry, and the event
 * log at index 3 of the last entry.
 */
package com.landalio.touchsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.landalio.mobilesdk.BehavioAnonymousEditText;
import com.landalio.mobilesdk.BehavioAppCompatEditText;
import com.landalio.mobilesdk.BehavioEditText;
import com.landalio.mobilesdk.BehavioMaskedAppCompatEditText;
import com.landalio.mobilesdk.BehavioTimings;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class TouchSDKTest {

    private Activity activity;
    private LinearLayout root;
    private BehavioEditText user;
    private BehavioAppCompatEditText email;
    private EditText note;
    /**
     * Shadow of the activity's SensorManager; tests add shadow sensors to it before constructing
     * TouchSDK, so the SDK can find them when it is created.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window that
        // accepts setContentView and focus requests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        user = new BehavioEditText(activity);
        user.setFieldName("user");
        email = new BehavioAppCompatEditText(activity);
        email.setFieldName("email");
        // Kept only as a local because no test reads it again, but it still takes the third slot
        // of the layout.
        BehavioAnonymousEditText password = new BehavioAnonymousEditText(activity);
        password.setFieldName("pass");
        note = new EditText(activity);
        // Fixed sizes give each field a known area, so a swipe from its centre starts on it; in
        // the vertical layout user covers y 0 to 60 of root, email 60 to 120, and so on.
        root.addView(user, new LinearLayout.LayoutParams(300, 60));
        root.addView(email, new LinearLayout.LayoutParams(300, 60));
        root.addView(password, new LinearLayout.LayoutParams(300, 60));
        root.addView(note, new LinearLayout.LayoutParams(300, 60));
        activity.setContentView(root);
        // Idling the main looper lets layout run, so getLocationOnScreen and getWidth in swipe
        // return real positions rather than zeros.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // BehavioTimings is reset through a static call after every test, so nothing it holds
        // reaches the next test.
        BehavioTimings.destroy();
    }

    private static void sendSensor(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
        // The timestamp is elapsed realtime in nanoseconds, the unit SensorEvent timestamps use.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** A swipe from the middle of the view to the right: down, one move with history, up. */
    private static void swipe(TouchSDK sdk, View from, Runnable duringSwipe) {
        int[] location = new int[2];
        from.getLocationOnScreen(location);
        // The start is the view's centre on screen; for a 300x60 field that is its left edge plus
        // 150 and its top edge plus 30.
        float x = location[0] + from.getWidth() / 2f;
        float y = location[1] + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        sdk.addTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs between the down and the move, so any sensor events it sends fall inside the
        // gesture.
        if (duringSwipe != null) {
            duringSwipe.run();
        }
        // The first move sample comes 10 ms after the down at (x+5, y+1). The loop adds samples at
        // t+20 through t+80 at (x+5i, y+i), so the move carries 8 points and ends at (x+40, y+8).
        // With the down and the up, a swipe has 10 points over 100 ms.
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 5, y + 1, 0);
        for (int i = 2; i <= 8; i++) {
            // The pressure and size of the batched samples are 0.5 and 0.1.
            move.addBatch(t + 10 * i, x + 5 * i, y + i, 0.5f, 0.1f, 0);
        }
        sdk.addTouchEvent(move);
        sdk.addTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 50, y + 10, 0));
    }

    /** Down, one unbatched move per middle point, up: x, y pairs 10 ms apart; the last record. */
    private static JSONObject drag(TouchSDK sdk, float... xy) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Index of the final pair: 7 pairs give last = 6, so index 0 is the down, 6 is the up and
        // 1 to 5 are moves. With an odd number of values, the trailing value is ignored.
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            sdk.addTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        // Records pile up until clearData, so the last one belongs to this drag.
        JSONArray records = records(sdk.addData(null));
        return records.getJSONObject(records.length() - 1);
    }

    private static JSONArray records(String data) throws Exception {
        JSONArray json = new JSONArray(data);
        // Takes the second-to-last top-level entry, then its object at index 1, then that object's
        // "data" array.
        return json.getJSONArray(json.length() - 2).getJSONObject(1).getJSONArray("data");
    }

    private static JSONArray eventLog(TouchSDK sdk) throws Exception {
        JSONArray json = new JSONArray(sdk.addData(null));
        return json.getJSONArray(json.length() - 1).getJSONArray(3);
    }

    /** The tag and value of an entry of the event log, counted from its end. */
    private static String event(TouchSDK sdk, int fromEnd) throws Exception {
        JSONArray log = eventLog(sdk);
        // fromEnd 1 is the newest entry; field 0 is the tag and field 2 the value, so a focus on
        // user reads "n user".
        JSONArray entry = log.getJSONArray(log.length() - fromEnd);
        return entry.getString(0) + " " + entry.getString(2);
    }

    @Test
    public void swipesBecomeGestureRecords() throws Exception {
        // Play services are missing here: no activity transitions are recorded.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The permission is granted before construction, which is when the SDK would decide
        // whether to ask for activity transitions.
        TouchSDK sdk = new TouchSDK(activity, root);

        swipe(sdk, user, null);
        JSONArray json = new JSONArray(sdk.addData(null));

        // Only two entries come back: the "fg" device block and the "b" block that holds the event
        // log.
        assertEquals(2, json.length());
        JSONArray fg = json.getJSONArray(0);
        assertEquals("fg", fg.getString(0));
        JSONObject device = fg.getJSONObject(1);
        for (String key : new String[]{"model", "width", "height", "x", "y"}) {
            assertTrue(key, device.has(key));
        }
        assertFalse(device.has("activitiesDetected"));
        assertEquals("2.0", fg.getJSONObject(2).getString("version"));
        JSONObject record = device.getJSONArray("data").getJSONObject(0);
        // 10 points and 100 ms match the swipe helper's down, eight move samples and up. The
        // direction is right because x grows by 50 while y grows by only 10.
        assertEquals(10, record.getInt("en"));
        assertEquals(100, record.getLong("dt"));
        assertEquals("right", record.getString("d"));
        // fv names the view under the start point by its toString.
        assertEquals(user.toString(), record.getString("fv"));
        assertTrue(record.has("lv"));
        assertTrue(record.getJSONObject("v").getInt("n") > 0);
        assertEquals("b", json.getJSONArray(1).getString(0));
        assertEquals("k", json.getJSONArray(1).getString(1));
        assertEquals("Z", json.getJSONArray(1).getJSONArray(3).getJSONArray(0).getString(0));

        swipe(sdk, note, null);
        // A swipe over the plain EditText still yields a record, the second one.
        assertEquals(2, records(sdk.addData(null)).length());

        // A touch of a single point: its release comes while collection is stopped.
        long t = SystemClock.uptimeMillis();
        sdk.addTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sdk.stopDataCollection();
        sdk.addTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // No third record: the gesture begun before stopDataCollection is not recorded.
        assertEquals(2, records(sdk.addData(null)).length());

        sdk.clearData();
        // clearData empties the record list, but addData still returns the structure that
        // records() walks.
        assertEquals(0, records(sdk.addData(null)).length());
    }

    @Test
    public void unbatchedMovesKeepTheirOwnSamples() throws Exception {
        TouchSDK sdk = new TouchSDK(activity, root);
        // Seven points give en 7. Every point but (50, 250) lies on y = 100, and that point is 150
        // px off it, the asserted dp max.
        JSONObject record = drag(sdk, 10, 100, 30, 100, 50, 250, 70, 100, 90, 100, 110, 100, 130, 100);
        assertEquals(7, record.getInt("en"));
        assertEquals(150, record.getJSONObject("dp").getDouble("max"), 1e-3);
    }

    @Test
    public void speedIsTakenOverTheSegment() throws Exception {
        TouchSDK sdk = new TouchSDK(activity, root);
        // 10 px every 10 ms: 1 px/ms
        JSONObject record = drag(sdk, 10, 100, 20, 100, 30, 100, 40, 100, 50, 100, 60, 100, 70, 100, 80, 100, 90, 100);
        // Nine points, each 10 px and 10 ms after the last, yield two speed samples, each 1 px/ms
        // overall and along x.
        assertEquals(2, record.getJSONObject("v").getInt("n"));
        assertEquals(1.0, record.getJSONObject("v").getDouble("mean"), 1e-9);
        assertEquals(1.0, record.getJSONObject("vx").getDouble("mean"), 1e-9);
    }

    @Test
    public void aFinishedRecordKeepsItsRawReadings() throws Exception {
        final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        sensors.addSensor(accel);
        TouchSDK sdk = new TouchSDK(activity, root);
        // Turns on the raw arrays (rawaccdata, rawgyrodata, rawevents) in each record.
        sdk.collectRawData(true);

        swipe(sdk, user, new Runnable() {
            public void run() {
                sendSensor(sensors, accel, 1f, 0f, 0f);
            }
        });
        sendSensor(sensors, accel, 2f, 0f, 0f);
        sendSensor(sensors, accel, 3f, 0f, 0f);
        // The readings sent after the up are not in the first record; only the one sent during its
        // swipe is.
        assertEquals(1, records(sdk.addData(null)).getJSONObject(0).getJSONArray("rawaccdata").length());

        // the next gesture replays the readings from before its touch
        swipe(sdk, note, null);
        // That means three readings: the one from during the first swipe and the two sent after
        // it, all before this touch.
        assertEquals(3, records(sdk.addData(null)).getJSONObject(1).getJSONArray("rawaccdata").length());
    }

    @Test
    public void addDataKeepsTheGivenEntriesFirst() throws Exception {
        TouchSDK sdk = new TouchSDK(activity, root);
        // Entries parsed from the given string come first, then the SDK's own entries.
        JSONArray json = new JSONArray(sdk.addData("[[\"x\",1]]"));
        assertEquals("[\"x\",1]", json.getJSONArray(0).toString());
        assertEquals("fg", json.getJSONArray(1).getString(0));
        // Input that is not a JSON array yields an empty array and no SDK entries.
        assertEquals("[]", sdk.addData("not json"));
    }

    @Test
    public void rawDataAndSensorStatsAreRecorded() throws Exception {
        final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accel);
        sensors.addSensor(gyro);
        TouchSDK sdk = new TouchSDK(activity, root);
        sdk.collectRawData(true);

        swipe(sdk, user, new Runnable() {
            public void run() {
                for (int i = 0; i < 8; i++) {
                    // Every accelerometer reading has x 0.5 and y -1, with z alternating 0, 1;
                    // every gyroscope reading has x 2 and y 3, with z falling from 0 to -7.
                    sendSensor(sensors, accel, 0.5f, -1f, i % 2);
                    sendSensor(sensors, gyro, 2f, 3f, -i);
                }
            }
        });

        JSONObject record = records(sdk.addData(null)).getJSONObject(0);
        assertEquals(8, record.getJSONObject("ax").getInt("n"));
        // Every y reading is -1, yet the recorded mean is 1.0.
        assertEquals(1.0, record.getJSONObject("ay").getDouble("mean"), 1e-9);
        assertEquals(8, record.getJSONObject("gz").getInt("n"));
        // The eight readings feed the frequency stats too; for 8 samples the bins run from 0 to 4.
        assertEquals(8, record.getJSONObject("azf").getInt("n"));
        // z alternates 0, 1: its strongest frequency is the highest bin
        assertEquals(4, record.getJSONObject("azf").getInt("bin"));
        // One raw entry per touch point: the swipe's down, eight move samples and up.
        assertEquals(10, record.getJSONArray("rawevents").length());
        assertEquals(8, record.getJSONArray("rawaccdata").length());
        assertEquals(8, record.getJSONArray("rawgyrodata").length());
    }

    @Test
    public void accelerometerFallbackFeedsTheAccelerationStats() throws Exception {
        final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        TouchSDK sdk = new TouchSDK(activity, root);
        sdk.collectRawData(true);
        // As on a device without a linear-acceleration sensor: Robolectric's sensor manager accepts
        // a listener for a missing sensor, so the fallback is switched on here.
        Field accelFallback = TouchSDK.class.getDeclaredField("accelFallback");
        accelFallback.setAccessible(true);
        // Sets a private field by reflection, so renaming accelFallback in TouchSDK breaks this
        // test.
        accelFallback.set(sdk, true);

        swipe(sdk, user, new Runnable() {
            public void run() {
                for (int i = 0; i < 5; i++) {
                    sendSensor(sensors, accel, 0f, 9.81f, 0f);
                }
            }
        });

        JSONObject record = records(sdk.addData(null)).getJSONObject(0);
        // Plain accelerometer readings fill the acceleration stats. gy stays at 0 because no
        // gyroscope was added.
        assertEquals(5, record.getJSONObject("ay").getInt("n"));
        assertEquals(5, record.getJSONObject("ayf").getInt("n"));
        assertEquals(0, record.getJSONObject("gy").getInt("n"));
        assertEquals(5, record.getJSONArray("rawaccdata").length());
        assertEquals(0, record.getJSONArray("rawgyrodata").length());
    }

    @Test
    public void fieldEventsAreLogged() throws Exception {
        TouchSDK sdk = new TouchSDK(activity, root);

        user.requestFocus();
        // Gaining focus logs tag n with the field name.
        assertEquals("n user", event(sdk, 1));
        email.requestFocus();
        assertEquals("n email", event(sdk, 1));

        user.setText("secret");
        user.selectAll();
        user.onTextContextMenuItem(android.R.id.copy);
        // Copy logs u, cut logs c and paste logs z, each naming the field.
        assertEquals("u user", event(sdk, 1));
        user.onTextContextMenuItem(android.R.id.cut);
        assertEquals("c user", event(sdk, 1));
        email.onTextContextMenuItem(android.R.id.paste);
        assertEquals("z email", event(sdk, 1));
        note.requestFocus();
        // After focus moves to the plain note, the entry before the newest one is tagged U for
        // email.
        assertEquals("U email", event(sdk, 2));

        sdk.stopDataCollection();
        // Stopping logs an r entry and starting logs a v entry; only the tags are checked.
        assertTrue(event(sdk, 1).startsWith("r "));
        sdk.startDataCollection();
        assertTrue(event(sdk, 1).startsWith("v "));
    }

    @Test
    public void maskedAppCompatFieldEventsAreLogged() throws Exception {
        // The masked field is added to root before TouchSDK is constructed.
        BehavioMaskedAppCompatEditText pin = new BehavioMaskedAppCompatEditText(activity);
        pin.setFieldName("pin");
        root.addView(pin, new LinearLayout.LayoutParams(300, 60));
        TouchSDK sdk = new TouchSDK(activity, root);

        pin.setText("1234");
        pin.selectAll();
        pin.onTextContextMenuItem(android.R.id.copy);
        assertEquals("u pin", event(sdk, 1));
        pin.onTextContextMenuItem(android.R.id.cut);
        assertEquals("c pin", event(sdk, 1));
        pin.onTextContextMenuItem(android.R.id.paste);
        assertEquals("z pin", event(sdk, 1));
    }

    @Test
    public void overlayViewGroupIsUsedForTheLookups() throws Exception {
        TouchSDK sdk = new TouchSDK(activity, root);
        FrameLayout overlay = new FrameLayout(activity);
        View cover = new View(activity);
        overlay.addView(cover, new FrameLayout.LayoutParams(400, 400));
        // The 400x400 overlay is laid over the content, so it covers the fields' area.
        activity.addContentView(overlay, new FrameLayout.LayoutParams(400, 400));
        ShadowLooper.idleMainLooper();

        // With an overlay set, the view lookup for a touch uses it, so fv is cover even though the
        // swipe starts on user.
        sdk.setOverlayViewGroup(overlay);
        swipe(sdk, user, null);
        assertEquals(cover.toString(), records(sdk.addData(null)).getJSONObject(0).getString("fv"));

        sdk.dismissOverlayViewGroup();
        // Dismissing the overlay returns the lookups to root. clearData empties the list, so index
        // 0 reads the new swipe's record.
        sdk.clearData();
        swipe(sdk, user, null);
        assertEquals(user.toString(), records(sdk.addData(null)).getJSONObject(0).getString("fv"));
    }
}
