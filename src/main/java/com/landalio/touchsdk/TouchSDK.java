/*
 * Collects behavioural data for one screen: touch gestures, motion and light sensor readings,
 * text-field focus and clipboard events, and physical-activity transitions, all gathered as JSON.
 * The host passes each MotionEvent to addTouchEvent. ACTION_DOWN replaces the per-gesture sensor
 * statistics, replays the queued sensor samples into them and starts a new point list. ACTION_MOVE
 * adds points, and ACTION_UP runs finishGesture, which appends one feature object to
 * collectedData. Meanwhile the sensor listener keeps feeding the shared statistics, the queues and
 * the optional raw arrays; when the gyroscope or linear-acceleration sensor is missing it derives
 * substitutes from the accelerometer and magnetometer. addData packs gestures, the event log, the
 * activity log and device details into one JSON string.
 */
package com.landalio.touchsdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.landalio.mobilesdk.BehavioAnonymousAppCompatEditText;
import com.landalio.mobilesdk.BehavioAnonymousEditText;
import com.landalio.mobilesdk.BehavioAppCompatEditText;
import com.landalio.mobilesdk.BehavioEditText;
import com.landalio.mobilesdk.BehavioMaskedAppCompatEditText;
import com.landalio.mobilesdk.BehavioMaskedEditText;
import com.landalio.mobilesdk.OnCutCopyPasteListener;
import com.landalio.mobilesdk.utils.BehavioMath;
import com.landalio.mobilesdk.utils.LimitedQueue;
import com.landalio.mobilesdk.utils.RunningStats;
import com.landalio.mobilesdk.utils.RunningStatsFft;
import com.landalio.mobilesdk.utils.Triple;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("MismatchedReadAndWriteOfArray")
public class TouchSDK {

    /**
     * Static, so every instance shares this one flag; each constructor call sets it back to false,
     * and collectRawData changes it for all instances at once.
     */
    private static boolean rawCollection = false;
    /**
     * Gates recordTouchEvent and the start/stop methods; the constructor sets it true, so
     * collection begins as soon as the object exists.
     */
    private boolean running;
    Context context;
    ViewGroup rootView;
    /**
     * When set, finishGesture hit-tests gesture ends against this group instead of rootView.
     */
    ViewGroup overlayViewGroup;
    /**
     * Samples of the current gesture only: cleared on ACTION_DOWN and sorted by event time in
     * finishGesture.
     */
    ArrayList<TouchPoint> touchPoints;

    /**
     * One JSON object per finished gesture that had at least two points; only clearData empties
     * it.
     */
    JSONArray collectedData = new JSONArray();

    /**
     * Filled only while rawCollection is on, with [x, y, z, ms] arrays. They are rebuilt from the
     * queues at each ACTION_DOWN and replaced after a gesture writes them out.
     */
    JSONArray rawAccelData = new JSONArray();
    JSONArray rawGyroData = new JSONArray();

    /**
     * Entries are [tag, time, value] arrays. Times are milliseconds since startTime, except the
     * constructor's entry, which has time 0 and the absolute start time as its value.
     */
    JSONArray eventLog = new JSONArray();
    long startTime = 0;

    /**
     * Set from Task callbacks, so it is still false for a while after the constructor returns even
     * when the request later succeeds.
     */
    private boolean transitionsRegistered = false;
    private PendingIntent transitionPendingIntent;
    private TransitionReceiver transitionReceiver;
    /**
     * Entries are [wall-clock ms at receipt, activity type], appended by TransitionReceiver.
     */
    JSONArray activityLog = new JSONArray();

    private SensorManager sensorManager;
    /**
     * True only when the gyroscope could not be registered but both the magnetometer and the
     * accelerometer could; accelerometer events then produce estimated rotation rates in place of
     * gyroscope data.
     */
    private boolean fusionEnabled = false;
    /**
     * True when linear acceleration is unavailable and the raw accelerometer registered instead;
     * its gravity-filtered values then stand in for linear acceleration.
     */
    private boolean accelFallback = false;

    /**
     * Per-axis statistics for the current gesture. addTouchEvent replaces them on ACTION_DOWN
     * using the same constructor arguments, so a change here must be repeated there.
     */
    RunningStats accelX = new RunningStats(20, -2, 2);
    RunningStats accelY = new RunningStats(20, -2, 2);
    RunningStats accelZ = new RunningStats(20, -2, 2);
    RunningStats gyroX = new RunningStats(20, -10, 10);
    RunningStats gyroY = new RunningStats(20, -10, 10);
    RunningStats gyroZ = new RunningStats(20, -10, 10);
    /**
     * These receive signed values through addFftSample, whereas the RunningStats above receive
     * magnitudes through addAbsSample.
     */
    RunningStatsFft accelXFft = new RunningStatsFft();
    RunningStatsFft accelYFft = new RunningStatsFft();
    RunningStatsFft accelZFft = new RunningStatsFft();
    RunningStatsFft gyroXFft = new RunningStatsFft();
    RunningStatsFft gyroYFft = new RunningStatsFft();
    RunningStatsFft gyroZFft = new RunningStatsFft();
    /**
     * Stays -1 until the first light reading arrives, and is written as is under key l.
     */
    float lightValue = -1;
    /**
     * Created with 50, they hold recent ((x, y, z), ms timestamp) pairs that flushQueuedSensorData
     * replays into fresh statistics when a gesture begins; timestamps are the sensor nanosecond
     * timestamps divided by 1,000,000.
     */
    LimitedQueue<Pair<Triple<Double, Double, Double>, Long>> accelQueue, gyroQueue;
    /**
     * Smoothed inputs for SensorManager.getRotationMatrix; both start at zero and are updated only
     * while fusion is on.
     */
    private float[] geomagnetic = new float[3];
    private float[] gravity = new float[3];
    /**
     * Starts at 0, so the first fusion step measures dt from 0 to the event's own timestamp.
     */
    private long lastSensorTimestamp;
    /**
     * The windowed average from the previous computeRotationRate call; each new average is
     * compared with it.
     */
    private float[] lastAverage = { 0f, 0f, 0f };
    /**
     * Each keeps at most 19 earlier vectors; together with the current one, that makes the
     * 20-sample window in computeRotationRate.
     */
    private Queue<float[]> angularHistory = new LinkedList<>();
    private Queue<float[]> deltaHistory = new LinkedList<>();

    public TouchSDK(Context context, ViewGroup rootView) {
        startTime = System.currentTimeMillis();
        eventLog = new JSONArray();
        // startTime must be set before this call, since the entry stores it as its value.
        logEventValue("Z", 0, startTime);
        this.context = context;
        this.rootView = rootView;
        this.overlayViewGroup = null;
        this.touchPoints = new ArrayList<TouchPoint>();
        accelQueue = new LimitedQueue<>(50);
        gyroQueue = new LimitedQueue<>(50);
        // Needs context, which is assigned above; it also registers the sensor listener, so
        // callbacks can arrive from this point on.
        initSensors();
        running = true;
        rawCollection = false;
        // Walks rootView as it is now; EditTexts added to the tree later get no listeners unless
        // this is called again.
        addTextListeners();

        //check that Android with play services is available and fetch the user activity log
        try {
            //skip the check for Android 10 devices without physical activity permission enabled
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {

                // Throws ClassNotFoundException when the Play services library is absent at
                // runtime; the catch below turns that into transitionsRegistered = false instead
                // of a failed constructor.
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                if (GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    Class.forName("com.google.android.gms.location.ActivityTransition");
                    registerActivityTransitions();
                }
            }
        } catch (ClassNotFoundException e) {
            transitionsRegistered = false;
        }
    }

    /**
     * Maps an angle in radians, with positive y pointing up as angleBetween produces it, to one of
     * four 90-degree sectors centred on the axes.
     */
    public enum Direction {
        up, down, left, right;

        /**
         * Sectors are [-3π/4, -π/4) down, [-π/4, π/4) right and [π/4, 3π/4) up; everything else,
         * including ±π, is left. For example, start (0,0) and end (0,-10) in screen coordinates
         * give angleBetween = atan2(10, 0) = π/2, which is up.
         */
        public static Direction get(double angle) {
            if (isInRange(angle, -3.0 * Math.PI / 4.0, -1.0 * Math.PI / 4.0))
                return down;
            if (isInRange(angle, -1.0 * Math.PI / 4.0, 1.0 * Math.PI / 4.0))
                return right;
            if (isInRange(angle, 1.0 * Math.PI / 4.0, 3.0 * Math.PI / 4.0))
                return up;
            return left;
        }

        /**
         * Half-open, so a boundary angle belongs to the sector that starts there: exactly π/4
         * gives up, not right.
         */
        private static boolean isInRange(double value, double start, double end) {
            return value >= start && value < end;
        }
    }

    /**
     * One sample of the first pointer. eventTime is in MotionEvent's uptime-millisecond base, and
     * positions are in the event's view coordinates.
     */
    class TouchPoint {

        public float pressure;
        public float size;
        public float touchMajor;
        public float touchMinor;
        public float positionX;
        public float positionY;
        public long eventTime;

        public TouchPoint(float pressure, float size, float touchMajor, float touchMinor, float positionX, float positionY, long eventTime) {
            this.pressure = pressure;
            this.size = size;
            this.touchMajor = touchMajor;
            this.touchMinor = touchMinor;
            this.positionX = positionX;
            this.positionY = positionY;
            this.eventTime = eventTime;
        }
    }

    /**
     * Turns the collected points into one feature object. It sorts the points by time and, when
     * there are at least two, computes per-point values: distance from the start-to-end chord,
     * frame intervals, and pressure and size statistics. Per-segment velocity, acceleration,
     * direction and turning statistics come from every fourth point. It also hit-tests both ends,
     * attaches the current sensor statistics and appends the object to collectedData.
     */
    @SuppressWarnings("Convert2Lambda")
    private void finishGesture() {

        double udist = 0;
        float px = -1, py = -1, sx = -1, sy = -1;
        long t = 0, st = 0;
        double udx = 0, udy = 0;
        double pa = 0;
        boolean first = true;
        boolean firstAngle = true;
        int counter = 0;

        // Holds the turning between consecutive segments; the first segment only seeds pa, so a
        // value needs at least nine points (indices 0, 4 and 8).
        RunningStats angles = new RunningStats(100, 0, 1);

        // Points arrive mostly in time order, but sorting makes first, last and every interval
        // below depend on time, not insertion order.
        Collections.sort(touchPoints, new Comparator<TouchPoint>() {
            public int compare(TouchPoint o1, TouchPoint o2) {
                return Long.compare(o1.eventTime, o2.eventTime);
            }
        });

        JSONArray rawTouchEvents = new JSONArray();

        RunningStats touchMajors = new RunningStats(30, 0, 300);
        RunningStats touchMinors = new RunningStats(30, 0, 300);
        RunningStats pressures = new RunningStats(30, 0, 1);
        RunningStats touchSizes = new RunningStats(30, 0, 1);

        RunningStats dr = new RunningStats(30, 0, 360);
        RunningStats ds = new RunningStats(30, 0, 1000);

        RunningStats v = new RunningStats(30, 0, 50);
        RunningStats vx = new RunningStats(30, 0, 50);
        RunningStats vy = new RunningStats(30, 0, 50);

        RunningStats ac = new RunningStats(30, 0, 30);
        RunningStats tv = new RunningStats(30, 0, 30);
        RunningStats tvx = new RunningStats(30, 0, 30);
        RunningStats tvy = new RunningStats(30, 0, 30);
        RunningStats ta = new RunningStats(30, 0, 20);

        RunningStats hv = new RunningStats(30, 0, 30);
        RunningStats hvx = new RunningStats(30, 0, 30);
        RunningStats hvy = new RunningStats(30, 0, 30);
        RunningStats ha = new RunningStats(30, 0, 20);

        RunningStats fs = new RunningStats(30, 0, 100);
        RunningStats sw = new RunningStats(30, 0, 100);

        List<Double> xd = new ArrayList<Double>();
        List<Double> yd = new ArrayList<Double>();

        // Integer thresholds for the tail and head statistics: with 25 points l = 20 and h = 5, so
        // the segment ending at index 4 counts as head and those ending at 20 and 24 count as
        // tail.
        long l = touchPoints.size() * 80 / 100;
        long h = touchPoints.size() * 20 / 100;

        // Gestures with a single recorded point produce no output at all.
        if (touchPoints.size() > 1) {
            float deltaX = touchPoints.get(touchPoints.size() - 1).positionX - touchPoints.get(0).positionX;
            float deltaY = touchPoints.get(touchPoints.size() - 1).positionY - touchPoints.get(0).positionY;
            double deltaLength = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
            // Unit vector along the chord from the first to the last point. If they coincide,
            // deltaLength is 0 and both components are NaN, so every deviation added to sw is NaN
            // too.
            double[] unit = new double[]{deltaX / deltaLength, deltaY / deltaLength};
            for (int i = 0; i < touchPoints.size(); i++) {
                TouchPoint tp = touchPoints.get(i);
                double[] vec = new double[]{tp.positionX - touchPoints.get(0).positionX,
                        tp.positionY - touchPoints.get(0).positionY,};
                double dot = vec[0] * unit[0] + vec[1] * unit[1];
                double[] projection = new double[]{dot * unit[0], dot * unit[1]};
                // Perpendicular offset from the chord: the point minus its projection. With start
                // (0,0), end (10,0) and point (5,3): unit (1,0), dot 5, projection (5,0), normal
                // (0,3), length 3.
                double[] normal = new double[]{vec[0] - projection[0], vec[1] - projection[1]};
                double normalLength = Math.sqrt((normal[0] * normal[0]) + (normal[1] * normal[1]));
                sw.add(normalLength);

                //add the touch event to raw collection
                if (rawCollection) {
                    JSONObject ev = new JSONObject();
                    try {
                        ev.put("x", tp.positionX);
                        ev.put("y", tp.positionY);
                        ev.put("p", tp.pressure);
                        ev.put("tma", tp.touchMajor);
                        ev.put("tmi", tp.touchMinor);
                        ev.put("s", tp.size);
                        ev.put("t", tp.eventTime);
                        rawTouchEvents.put(ev);
                    } catch (JSONException e) {
                        //fail gracefully
                    }
                }

                // The first point seeds both the previous segment end (px, py) and the segment
                // start (sx, sy, st); afterwards both pairs are moved together, so they are equal
                // whenever a segment begins.
                if (first) {
                    first = false;
                    px = tp.positionX;
                    py = tp.positionY;
                    sx = tp.positionX;
                    sy = tp.positionY;
                    st = tp.eventTime;
                } else if (counter > 3) {
                    double angle = angleBetween(px, py, tp.positionX, tp.positionY);
                    if (firstAngle) {
                        firstAngle = false;
                    } else {
                        // Compares absolute angles, so directions mirrored about the x axis count
                        // as equal: previous 0.5 and current -0.7 give |0.7 - 0.5| = 0.2.
                        angles.add(Math.abs(Math.abs(angle) - Math.abs(pa)));
                    }
                    px = tp.positionX;
                    py = tp.positionY;
                    pa = angle;

                    counter = 0;

                    // px and py now hold the current point while sx and sy still hold the segment
                    // start, so these are the segment's absolute x and y extents.
                    double dux = Math.abs(px - sx);
                    double duy = Math.abs(py - sy);

                    // st is the time at which sx and sy were set, so dt spans the same
                    // four-point segment as dux and duy.
                    double dt = tp.eventTime - st;
                    double d = Math.sqrt(Math.pow(dux, 2) + Math.pow(duy, 2));
                    // Built from absolute steps, so a is always in [0, π/2]: steps 3 and 4 give d
                    // = 5 and a ≈ 0.927.
                    double a = Math.atan2(duy, dux);

                    // Summed for the curvature ratio below.
                    udx += dux;
                    udy += duy;

                    sx = tp.positionX;
                    sy = tp.positionY;
                    st = tp.eventTime;
                    // Pixels per millisecond; a0 is distance over dt squared. Example: d = 5 over
                    // dt = 10 ms gives cv = 0.5 and a0 = 0.05.
                    double cvx = dux / dt;
                    double cvy = duy / dt;
                    double cv = Math.sqrt(Math.pow(dux, 2) + Math.pow(duy, 2)) / dt;
                    double a0 = Math.sqrt(Math.pow(dux, 2) + Math.pow(duy, 2)) / Math.pow(dt, 2);

                    v.add(cv);
                    vx.add(cvx);
                    vy.add(cvy);
                    ac.add(a0);
                    dr.add(a);
                    ds.add(d);
                    udist += d;
                    // A segment can count toward both head and tail when the gesture is short;
                    // with 5 points l = 4 and h = 1, so the segment ending at index 4 goes to tail
                    // only.
                    if (i >= l) {
                        tv.add(cv);
                        tvx.add(cvx);
                        tvy.add(cvy);
                        ta.add(a0);
                    }
                    if (i <= h) {
                        hv.add(cv);
                        hvx.add(cvx);
                        hvy.add(cvy);
                        ha.add(a0);
                    }
                }

                counter++;
                pressures.add(tp.pressure);
                touchSizes.add(tp.size);
                touchMajors.add(tp.touchMajor);
                touchMinors.add(tp.touchMinor);
                xd.add((double) tp.positionX);
                yd.add((double) tp.positionY);
                // Intervals between consecutive sorted points in ms; two samples sharing a
                // timestamp give 0.
                if (i > 0) {
                    fs.add(tp.eventTime - t);
                }
                t = tp.eventTime;
            }

            // Stays -1 if the covariance or eigenvalue helper throws; NaN or infinite results are
            // also written as -1 through valueOrDefault. With eigenvalues 9 and 1 the value is 8/9
            // ≈ 0.889.
            double corr = -1;
            try {
                double[][] cov = BehavioMath.covariance(xd, yd);
                double[] eigenValues = BehavioMath.eigenValues2X2(cov);
                corr = (eigenValues[0] - eigenValues[1]) / eigenValues[0];
            } catch (Exception ignored) {

            }

            // Span from the first to the last sorted point in ms.
            long time = touchPoints.get(touchPoints.size() - 1).eventTime - touchPoints.get(0).eventTime;
            // Uses screen y as is, unlike angleBetween: a stroke straight up gives -π/2 here while
            // its direction under d is up.
            double degree = Math.atan2(touchPoints.get(touchPoints.size() - 1).positionY - touchPoints.get(0).positionY,
                    touchPoints.get(touchPoints.size() - 1).positionX - touchPoints.get(0).positionX);
            double diameter = hypot(touchPoints.get(0).positionX - touchPoints.get(touchPoints.size() - 1).positionX,
                    touchPoints.get(0).positionY - touchPoints.get(touchPoints.size() - 1).positionY);
            // udx + udy is the sum of absolute x and y steps, not the path length. A diagonal from
            // (0,0) to (30,40) covered exactly by segments gives 70 / 50 = 1.4. With no segment
            // movement and a zero diameter, the result is 0/0 = NaN; with movement that ends where it
            // started, it is infinite. Both are stored below as 1.0.
            double curvature = (udx + udy) / diameter;

            JSONObject json = new JSONObject();
            try {

                // Integer orientation constant from the current Configuration.
                json.put("o", context.getResources().getConfiguration().orientation);
                json.put("en", touchPoints.size());
                json.put("dt", time);
                json.put("cs", valueOrDefault(corr, -1));
                json.put("edr", degree);
                json.put("eds", diameter);
                json.put("lg", udist);
                json.put("s", angles.toJSON(4));

                if (!Double.isNaN(curvature) && !Double.isInfinite(curvature))
                    json.put("q", curvature);
                else
                    json.put("q", 1.0);

                json.put("fx", touchPoints.get(0).positionX);
                json.put("fy", touchPoints.get(0).positionY);
                json.put("fts", touchPoints.get(0).eventTime);
                json.put("lx", touchPoints.get(touchPoints.size() - 1).positionX);
                json.put("ly", touchPoints.get(touchPoints.size() - 1).positionY);
                json.put("lts", touchPoints.get(touchPoints.size() - 1).eventTime);
                json.put("d", Direction.get(angleBetween(touchPoints.get(0).positionX,
                        touchPoints.get(0).positionY,
                        touchPoints.get(touchPoints.size() - 1).positionX,
                        touchPoints.get(touchPoints.size() - 1).positionY)));

                // findViewAt compares these points against children's on-screen rectangles; the
                // overlay, when set, is searched instead of rootView.
                if (overlayViewGroup != null || rootView != null) {
                    int x = (int) touchPoints.get(0).positionX;
                    int y = (int) touchPoints.get(0).positionY;

                    ViewGroup root = overlayViewGroup;

                    if (root == null) {
                        root = rootView;
                    }

                    View touched = findViewAt(root, x, y);
                    if (touched != null) {
                        // The view's toString text plus its on-screen position and size describe
                        // where the gesture started.
                        json.put("fv", touched.toString());
                        int[] viewLocation = new int[2];
                        touched.getLocationOnScreen(viewLocation);
                        json.put("fvx", viewLocation[0]);
                        json.put("fvy", viewLocation[1]);
                        json.put("fvw", touched.getWidth());
                        json.put("fvh", touched.getHeight());
                    }

                    root = overlayViewGroup;
                    if (root == null) {
                        root = rootView;
                    }

                    touched = findViewAt(root,
                            (int) touchPoints.get(touchPoints.size() - 1).positionX,
                            (int) touchPoints.get(touchPoints.size() - 1).positionY);

                    if (touched != null) {
                        json.put("lv", touched.toString());
                        int[] viewLocation = new int[2];
                        touched.getLocationOnScreen(viewLocation);
                        json.put("lvx", viewLocation[0]);
                        json.put("lvy", viewLocation[1]);
                        json.put("lvw", touched.getWidth());
                        json.put("lvh", touched.getHeight());
                    }
                }

                // The segment and point statistics serialized; the integer arguments are passed
                // through to toJSON as given.
                json.put("dp", sw.toJSON(5));
                json.put("f", fs.toJSON(1));
                json.put("dr", dr.toJSON(5));
                json.put("ds", ds.toJSON(5));
                json.put("a", ac.toJSON(5));
                json.put("ta", ta.toJSON(5));
                json.put("ha", ha.toJSON(5));
                json.put("v", v.toJSON(2));
                json.put("vx", vx.toJSON(2));
                json.put("vy", vy.toJSON(2));
                json.put("tv", tv.toJSON(2));
                json.put("tvx", tvx.toJSON(2));
                json.put("tvy", tvy.toJSON(2));
                json.put("hv", hv.toJSON(2));
                json.put("hvx", hvx.toJSON(2));
                json.put("hvy", hvy.toJSON(2));

                // accelerometer add data
                json.put("ax", accelX.toJSON(5));
                json.put("ay", accelY.toJSON(5));
                json.put("az", accelZ.toJSON(5));
                json.put("gx", gyroX.toJSON(5));
                json.put("gy", gyroY.toJSON(5));
                json.put("gz", gyroZ.toJSON(5));

                json.put("axf", accelXFft.toJSON(5));
                json.put("ayf", accelYFft.toJSON(5));
                json.put("azf", accelZFft.toJSON(5));
                json.put("gxf", gyroXFft.toJSON(5));
                json.put("gyf", gyroYFft.toJSON(5));
                json.put("gzf", gyroZFft.toJSON(5));

                json.put("p", pressures.toJSON(3));
                json.put("sz", touchSizes.toJSON(3));
                json.put("tma", touchMajors.toJSON(2));
                json.put("tmi", touchMinors.toJSON(2));

                // light sensor, latest reading
                json.put("l", lightValue);

                // Raw arrays are written only if raw collection is on when the gesture ends.
                // rawAccelData and rawGyroData were rebuilt at the last ACTION_DOWN flush and have
                // grown with live samples since; later readings go to new arrays.
                if (rawCollection) {
                    json.put("rawevents", rawTouchEvents);
                    json.put("rawaccdata", rawAccelData);
                    json.put("rawgyrodata", rawGyroData);
                    rawAccelData = new JSONArray();
                    rawGyroData = new JSONArray();
                }

                // A JSONException anywhere above skips this line, so the whole gesture is dropped
                // rather than stored half-built.
                collectedData.put(json);
            } catch (JSONException e) {
                //fail gracefully
            }
        }
    }

    /**
     * Does nothing while collection is stopped, so points are never added and a later ACTION_UP
     * finds an empty list.
     */
    private void recordTouchEvent(MotionEvent event) {
        if (!running) {
            return;
        }

        // first process historical points
        for (int i = 0; i < event.getHistorySize(); i++) {
            touchPoints.add(new TouchPoint(
                    event.getHistoricalPressure(i),
                    event.getHistoricalSize(i),
                    event.getHistoricalTouchMajor(i),
                    event.getHistoricalTouchMinor(i),
                    event.getHistoricalX(i),
                    event.getHistoricalY(i),
                    event.getHistoricalEventTime(i)
            ));
        }

        // then the event's own sample, which is its newest
        touchPoints.add(new TouchPoint(
                event.getPressure(),
                event.getSize(),
                event.getTouchMajor(),
                event.getTouchMinor(),
                event.getX(),
                event.getY(),
                event.getEventTime()
        ));
    }

    /**
     * Must run after context is set; the constructor calls it once, and startDataCollection calls
     * registerSensors directly.
     */
    private void initSensors() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        registerSensors();
    }

    /**
     * Walks children from last to first, so the child drawn on top is tried first, and skips
     * children that are not shown. It returns the first match whose visible rectangle is its full
     * size. Failing that, it returns the first partially visible match; failing that, the last
     * ViewGroup that contained the point but yielded nothing inside; otherwise null.
     */
    private View findViewAt(ViewGroup viewGroup, int x, int y) {
        View fallbackView = null;

        List<View> targets = new ArrayList<>();
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (!child.isShown()) {
                continue;
            }
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            // Screen-space bounds built from the on-screen location and size, ignoring clipping;
            // visibility is checked separately below.
            Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
            if (rect.contains(x, y)) {
                Rect globalVisibleRect = new Rect();
                boolean isVisible = child.getGlobalVisibleRect(globalVisibleRect);
                if (child instanceof ViewGroup) {
                    View foundView = findViewAt((ViewGroup) child, x, y);
                    if (foundView == null || !foundView.isShown()) {
                        // Because the loop runs backwards, a later assignment comes from a lower
                        // child, so the fallback is the lowest-ordered group that contained the
                        // point.
                        fallbackView = child;
                        continue;
                    }
                    Rect deeperVisibleRect = new Rect();
                    foundView.getGlobalVisibleRect(deeperVisibleRect);
                    // Equal sizes mean the found view is not clipped by anything.
                    if (deeperVisibleRect.width() == foundView.getWidth() && deeperVisibleRect.height() == foundView.getHeight()) {
                        // in most cases, this should be the one we are looking for.
                        return foundView;
                    } else {
                        targets.add(foundView);
                    }
                } else {
                    // A leaf that is not visible at all is dropped; one that is partly visible is
                    // kept as a candidate.
                    if (isVisible && globalVisibleRect.width() == child.getWidth() && globalVisibleRect.height() == child.getHeight()) {
                        return child;
                    } else {
                        if (isVisible) {
                            targets.add(child);
                        }
                    }
                }
            }
        }

        if (!targets.isEmpty()) {
            return targets.get(0);
        }

        return fallbackView;
    }

    /**
     * Used to keep NaN and infinity out of the JSON: a NaN correlation is written as the given
     * default, -1.
     */
    private double valueOrDefault(double value, double defaultValue) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Screen y grows downward, so y is negated to make upward strokes positive: (0,0) to (10,-10)
     * gives atan2(10, 10) = π/4.
     */
    private double angleBetween(float x1, float y1, float x2, float y2) {
        return Math.atan2(y1 - y2, x2 - x1);
    }

    /**
     * Straight-line distance, e.g. offsets 3 and 4 give 5.
     */
    private double hypot(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Receives the broadcasts that Play services sends through transitionPendingIntent and appends
     * each reported transition to activityLog.
     */
    private class TransitionReceiver extends BroadcastReceiver {
        private void handleTransitionResult(ActivityTransitionResult atr) {
            List<ActivityTransitionEvent> transitionEventList = atr.getTransitionEvents();
            for (ActivityTransitionEvent event : transitionEventList) {
                handleTransitionEvent(event);
            }
        }

        /**
         * Records when the broadcast was handled, not the event's own time, and only the activity
         * type; enter and exit of the same activity look the same in the log.
         */
        private void handleTransitionEvent(ActivityTransitionEvent ev) {
            if (TouchSDK.this.activityLog != null) {
                JSONArray a = new JSONArray();
                a.put(System.currentTimeMillis());
                a.put(ev.getActivityType());
                TouchSDK.this.activityLog.put(a);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string must match the one used in createPendingTransitionsIntent and the
            // receiver's IntentFilter.
            if ("com.landalio.mobilesdkTRANSITIONS_RECEIVER_ACTION".equals(intent.getAction())) {
                if (ActivityTransitionResult.hasResult(intent)) {
                    ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                    if (result != null) {
                        handleTransitionResult(result);
                    }
                }
            }
        }
    }

    /**
     * Drops NaN and infinite readings and stores the magnitude, so -0.3 and 0.3 count the same.
     */
    private void addAbsSample(double value, RunningStats rs) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            rs.add(Math.abs(value));
        }
    }

    /**
     * Same filter as addAbsSample, but the sign is kept for frequency analysis.
     */
    private void addFftSample(double value, RunningStatsFft rsf) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            rsf.add(value);
        }
    }

    /**
     * Called on ACTION_DOWN after the statistics are replaced, so a new gesture starts with the
     * recent samples taken just before the touch. Only the magnitude statistics are filled; the
     * FFT statistics start empty.
     */
    private void flushQueuedSensorData() {
        // Any raw samples gathered since the previous gesture and not written out are discarded;
        // the arrays restart from the queue contents.
        if (rawCollection) {
            rawAccelData = new JSONArray();
            rawGyroData = new JSONArray();
        }
        for (Pair<Triple<Double, Double, Double>, Long> p : accelQueue) {
            Triple<Double, Double, Double> t = p.first;
            Long ts = p.second;

            addAbsSample(t.first, accelX);
            addAbsSample(t.second, accelY);
            addAbsSample(t.third, accelZ);

            if (rawCollection) {
                JSONArray tripleJson = new JSONArray();
                tripleJson.put(t.first);
                tripleJson.put(t.second);
                tripleJson.put(t.third);
                tripleJson.put(ts);

                rawAccelData.put(tripleJson);
            }
        }

        for (Pair<Triple<Double, Double, Double>, Long> p : gyroQueue) {
            Triple<Double, Double, Double> t = p.first;
            Long ts = p.second;

            addAbsSample(t.first, gyroX);
            addAbsSample(t.second, gyroY);
            addAbsSample(t.third, gyroZ);

            if (rawCollection) {
                JSONArray tripleJson = new JSONArray();
                tripleJson.put(t.first);
                tripleJson.put(t.second);
                tripleJson.put(t.third);
                tripleJson.put(ts);

                rawGyroData.put(tripleJson);
            }
        }
    }

    /**
     * Routes each sensor type into the shared statistics, queues and raw arrays. The accelerometer
     * serves as a linear-acceleration substitute, a rotation source or both, depending on which
     * flags registerSensors set.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {

        // low-pass filtered gravity estimate for the accelerometer fallback
        float[] gravityFilter = { 0f, 0f, 0f };

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                // Timestamp divided by 1,000,000 turns the sensor nanoseconds into milliseconds,
                // matching the raw arrays.
                accelQueue.add(new Pair<>(new Triple<>((double) event.values[0], (double) event.values[1], (double) event.values[2]), event.timestamp / 1000000));
                addAbsSample(event.values[0], accelX);
                addAbsSample(event.values[1], accelY);
                addAbsSample(event.values[2], accelZ);

                addFftSample(event.values[0], accelXFft);
                addFftSample(event.values[1], accelYFft);
                addFftSample(event.values[2], accelZFft);

                if (rawCollection) {
                    JSONArray tripleJson = new JSONArray();
                    tripleJson.put(Double.valueOf(event.values[0]));
                    tripleJson.put(Double.valueOf(event.values[1]));
                    tripleJson.put(Double.valueOf(event.values[2]));
                    tripleJson.put(event.timestamp / 1000000);

                    rawAccelData.put(tripleJson);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroQueue.add(new Pair<>(new Triple<>((double) event.values[0], (double) event.values[1], (double) event.values[2]), event.timestamp / 1000000));
                addAbsSample(event.values[0], gyroX);
                addAbsSample(event.values[1], gyroY);
                addAbsSample(event.values[2], gyroZ);

                addFftSample(event.values[0], gyroXFft);
                addFftSample(event.values[1], gyroYFft);
                addFftSample(event.values[2], gyroZFft);

                if (rawCollection) {
                    JSONArray tripleJson = new JSONArray();
                    tripleJson.put(Double.valueOf(event.values[0]));
                    tripleJson.put(Double.valueOf(event.values[1]));
                    tripleJson.put(Double.valueOf(event.values[2]));
                    tripleJson.put(event.timestamp / 1000000);

                    rawGyroData.put(tripleJson);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (accelFallback) {
                    float[] linearAcceleration = new float[3];
                    gravityFilter[0] = gravityFilter[0] * 0.8f + event.values[0] * (1 - 0.8f);
                    linearAcceleration[0] = event.values[0] - gravityFilter[0];
                    gravityFilter[1] = gravityFilter[1] * 0.8f + event.values[1] * (1 - 0.8f);
                    linearAcceleration[1] = event.values[1] - gravityFilter[1];
                    gravityFilter[2] = gravityFilter[2] * 0.8f + event.values[2] * (1 - 0.8f);
                    linearAcceleration[2] = event.values[2] - gravityFilter[2];

                    // The gravity-free values stand in for linear acceleration, and go where the
                    // linear-acceleration branch puts its values.
                    accelQueue.add(new Pair<>(new Triple<>((double) linearAcceleration[0], (double) linearAcceleration[1], (double) linearAcceleration[2]), event.timestamp / 1000000));
                    addAbsSample(linearAcceleration[0], accelX);
                    addAbsSample(linearAcceleration[1], accelY);
                    addAbsSample(linearAcceleration[2], accelZ);

                    addFftSample(linearAcceleration[0], accelXFft);
                    addFftSample(linearAcceleration[1], accelYFft);
                    addFftSample(linearAcceleration[2], accelZFft);

                    if (rawCollection) {
                        JSONArray tripleJson = new JSONArray();
                        tripleJson.put(Double.valueOf(linearAcceleration[0]));
                        tripleJson.put(Double.valueOf(linearAcceleration[1]));
                        tripleJson.put(Double.valueOf(linearAcceleration[2]));
                        tripleJson.put(event.timestamp / 1000000);

                        rawAccelData.put(tripleJson);
                    }
                }
                if (fusionEnabled) {
                    // A NaN reading is skipped entirely, so it neither updates gravity nor
                    // advances lastSensorTimestamp.
                    if (!Float.isNaN(event.values[0]) && !Float.isNaN(event.values[1]) && !Float.isNaN(event.values[2])) {
                        // Half-and-half smoothing: each new reading counts 0.5 and older ones fade
                        // by half per sample.
                        gravity = weightedSum(event.values, gravity, 0.5f, 0.5f);

                        // Seconds between accelerometer events, taken from the nanosecond
                        // timestamps.
                        float dt = (event.timestamp - lastSensorTimestamp) * 1E-9f;
                        lastSensorTimestamp = event.timestamp;

                        float[] rotationRate = computeRotationRate(dt);

                        // Estimated rotation rates are queued and recorded exactly like gyroscope
                        // readings, so downstream code cannot tell them apart.
                        gyroQueue.add(new Pair<>(new Triple<>((double) rotationRate[0], (double) rotationRate[1], (double) rotationRate[2]), event.timestamp / 1000000));
                        addAbsSample(rotationRate[0], gyroX);
                        addAbsSample(rotationRate[1], gyroY);
                        addAbsSample(rotationRate[2], gyroZ);

                        addFftSample(rotationRate[0], gyroXFft);
                        addFftSample(rotationRate[1], gyroYFft);
                        addFftSample(rotationRate[2], gyroZFft);

                        if (rawCollection) {
                            JSONArray tripleJson = new JSONArray();
                            tripleJson.put(Double.valueOf(rotationRate[0]));
                            tripleJson.put(Double.valueOf(rotationRate[1]));
                            tripleJson.put(Double.valueOf(rotationRate[2]));
                            tripleJson.put(event.timestamp / 1000000);

                            rawGyroData.put(tripleJson);
                        }
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (fusionEnabled) {
                    if (!Float.isNaN(event.values[0]) && !Float.isNaN(event.values[1]) && !Float.isNaN(event.values[2])) {
                        // Only smooths the field for getRotationMatrix; nothing from the
                        // magnetometer is recorded directly.
                        geomagnetic = weightedSum(event.values, geomagnetic, 0.5f, 0.5f);
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // Keeps only the latest reading; finishGesture writes whatever value is current at
                // gesture end.
                lightValue = event.values[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Element-wise A·a + B·b over three axes. With 0.5 and 0.5, a previous 0 and readings of 10
     * give 5 and then 7.5.
     */
    private float[] weightedSum(float[] a, float[] b, float A, float B) {
        float[] result = new float[3];

        result[0] = A * a[0] + B * b[0];
        result[1] = A * a[1] + B * b[1];
        result[2] = A * a[2] + B * b[2];

        return result;
    }

    /**
     * Returns zeros when getRotationMatrix fails, for example while gravity or geomagnetic is
     * still all zeros. Otherwise it turns the orientation into a rotation vector scaled by 1/dt,
     * averages it over a 20-sample window, and returns the window average of the changes between
     * successive averages. Each sum is divided by 20 even before the histories fill, so early
     * outputs are scaled down: a first angle of (2,0,0) gives an average of (0.1,0,0).
     */
    private float[] computeRotationRate(float dt) {
        float[] rotationRate = { 0f, 0f, 0f };

        float[] R = new float[9];
        if (SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {

            float [] r = rotationMatrixToQuaternion(R);
            float [] angle = quaternionToRotationVector(r, dt);

            float windowSize = 20f;
            float [] avg = new float[] { 0f, 0f, 0f };

            avg[0] = angle[0] / windowSize;
            avg[1] = angle[1] / windowSize;
            avg[2] = angle[2] / windowSize;

            for (float[] w : angularHistory) {
                avg[0] += w[0] / windowSize;
                avg[1] += w[1] / windowSize;
                avg[2] += w[2] / windowSize;
            }

            // Added after the average is computed, so the window is the current vector plus up to
            // 19 earlier ones.
            angularHistory.add(angle);
            int windowSizeInt = (int) windowSize;
            if (angularHistory.size() > windowSizeInt - 1) {
                angularHistory.remove();
            }

            float [] delta = new float[] { 0f, 0f, 0f };
            delta[0] = avg[0] - lastAverage[0];
            delta[1] = avg[1] - lastAverage[1];
            delta[2] = avg[2] - lastAverage[2];
            // Both updates depend on state from the previous call, so calls must come in
            // sensor-event order.
            lastAverage = avg;

            rotationRate[0] = delta[0] / windowSize;
            rotationRate[1] = delta[1] / windowSize;
            rotationRate[2] = delta[2] / windowSize;
            for (float[] w : deltaHistory) {
                rotationRate[0] += w[0] / windowSize;
                rotationRate[1] += w[1] / windowSize;
                rotationRate[2] += w[2] / windowSize;
            }

            deltaHistory.add(delta);
            if (deltaHistory.size() > windowSizeInt - 1) {
                deltaHistory.remove();
            }
        }

        return rotationRate;
    }

    /**
     * R is the 3×3 row-major matrix from getRotationMatrix. w is half the square root of 1 +
     * trace, and x, y, z come from off-diagonal differences divided by 4w; the identity gives w =
     * 1 and x = y = z = 0.
     */
    private float[] rotationMatrixToQuaternion(float[] R)
    {
        float[] q = new float[4];
        q[3] = (float) Math.sqrt(1.0f + R[0] + R[4] + R[8]) * 0.5f;
        q[0] = (1 / (4 * q[3])) * (R[7] - R[5]); //x
        q[1] = (1 / (4 * q[3])) * (R[2] - R[6]); //y
        q[2] = (1 / (4 * q[3])) * (R[3] - R[1]); //z
        return q;
    }

    /**
     * acos(w) is half the rotation angle and (x, y, z) / sin a is the unit axis; the result is the
     * axis scaled by the full angle over dt. With w = cos 0.1, x = sin 0.1 and dt = 0.02, a = 0.1
     * and s = 10, giving (10, 0, 0).
     */
    private float[] quaternionToRotationVector(float[] q, float dt)
    {
        float a = (float) (Math.acos(q[3]));
        float s = 2 * (a / dt);
        float sina = (float) Math.sin(a);
        float x = q[0] / sina;
        float y = q[1] / sina;
        float z = q[2] / sina;
        float[] angle = {x * s, y * s, z * s};
        return angle;
    }

    /**
     * Appends [tag, time, number]; logEventText below builds the same shape with a string value.
     */
    private void logEventValue(String eventTag, long eventTime, long value) {
        JSONArray event = new JSONArray();
        event.put(eventTag);
        event.put(eventTime);
        event.put(value);
        eventLog.put(event);
    }

    private void logEventText(String eventTag, long eventTime, String value) {
        JSONArray event = new JSONArray();
        event.put(eventTag);
        event.put(eventTime);
        event.put(value);
        eventLog.put(event);
    }

    /**
     * Broadcast intent carrying the action that TransitionReceiver filters on; Play services fires
     * it with transition results.
     */
    private PendingIntent createPendingTransitionsIntent(Context context) {
        Intent intent = new Intent("com.landalio.mobilesdkTRANSITIONS_RECEIVER_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The receiver is registered before updates are requested, so no delivered broadcast is
     * missed. Each call makes a new receiver and pending intent and overwrites the fields, which
     * is why startDataCollection calls this only after stopDataCollection has released the
     * previous ones.
     */
    private void registerActivityTransitions() {
        if (context == null) {
            return;
        }
        ActivityTransitionRequest request = buildActivityTransitionRequest();
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        transitionPendingIntent = createPendingTransitionsIntent(context);
        transitionReceiver = new TransitionReceiver();
        context.registerReceiver(transitionReceiver, new IntentFilter("com.landalio.mobilesdkTRANSITIONS_RECEIVER_ACTION"));
        // The outcome arrives later on the Task; until then transitionsRegistered keeps its old
        // value.
        Task<Void> task = client.requestActivityTransitionUpdates(request, transitionPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                transitionsRegistered = true;
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                transitionsRegistered = false;
            }
        });

    }

    /**
     * The update removal is asynchronous and the pending intent is cancelled only once it
     * succeeds; the receiver is released at once, and its field is cleared so a later stop does
     * not unregister it twice.
     */
    private void unregisterActivityTransitions() {
        if (context != null && transitionPendingIntent != null) {
            ActivityRecognitionClient client = ActivityRecognition.getClient(context);
            Task<Void> task = client.removeActivityTransitionUpdates(transitionPendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    transitionPendingIntent.cancel();
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
        }
        if (context != null && transitionReceiver != null) {
            context.unregisterReceiver(transitionReceiver);
            transitionReceiver = null;
        }
    }

    /**
     * Enter and exit transitions for six activity types, twelve in all; the receiver logs every
     * one of them.
     */
    private ActivityTransitionRequest buildActivityTransitionRequest() {
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        return new ActivityTransitionRequest(transitions);
    }

    /**
     * Every EditText under rootView gets a focus wrapper that calls any existing listener first
     * and then logs tag n on gain or U on loss. A second call wraps the earlier wrapper, so each
     * focus change would then be logged twice.
     */
    public void addTextListeners() {
        ArrayList<EditText> list = new ArrayList<>();
        collectEditTexts(rootView, list);

        for (EditText tv : list) {
            // The masked types pass this test but match none of the branches below, so they get
            // only the focus wrapper.
            if (isBehavioEditText(tv)) {
                // The name is fixed when the listener is created; the focus wrapper instead looks
                // the name up on every change.
                final String textFieldName = getViewFieldName(tv);
                OnCutCopyPasteListener listener = createCutCopyPasteListener(textFieldName);
                if (tv instanceof BehavioEditText) {
                    ((BehavioEditText) tv).setOnCutCopyPasteListener(listener);
                } else if (tv instanceof BehavioAnonymousEditText) {
                    ((BehavioAnonymousEditText) tv).setOnCutCopyPasteListener(listener);
                } else if (tv instanceof BehavioAppCompatEditText) {
                    ((BehavioAppCompatEditText) tv).setOnCutCopyPasteListener(listener);
                } else if (tv instanceof BehavioAnonymousAppCompatEditText) {
                    ((BehavioAnonymousAppCompatEditText) tv).setOnCutCopyPasteListener(listener);
                }
            }
            final View.OnFocusChangeListener previousListener = tv.getOnFocusChangeListener();
            tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    if (previousListener != null) {
                        previousListener.onFocusChange(view, focus);
                    }

                    final String focusedTextFieldName = getViewFieldName(view);
                    if (focus) {
                        logEventText("n", (System.currentTimeMillis() - startTime), focusedTextFieldName);
                    } else {
                        logEventText("U", (System.currentTimeMillis() - startTime), focusedTextFieldName);
                    }
                }
            });

        }

    }

    /**
     * Logs tags c, u and z with the time since startTime and the name captured at creation.
     */
    private OnCutCopyPasteListener createCutCopyPasteListener(final String fieldName) {
        return new OnCutCopyPasteListener() {

            @Override
            public void onCut() {
                logEventText("c", (System.currentTimeMillis() - startTime), fieldName);
            }

            @Override
            public void onCopy() {
                logEventText("u", (System.currentTimeMillis() - startTime), fieldName);

            }

            @Override
            public void onPaste() {
                logEventText("z", (System.currentTimeMillis() - startTime), fieldName);
            }
        };
    }

    /**
     * The custom types report their own field name, a plain EditText is identified by its toString
     * text, and any other view yields an empty name.
     */
    private String getViewFieldName(View v) {
        String fieldName = "";
        if (v instanceof BehavioEditText) {
            fieldName = ((BehavioEditText) v).getFieldName();
        } else if (v instanceof BehavioAnonymousEditText) {
            fieldName = ((BehavioAnonymousEditText) v).getFieldName();
        } else if (v instanceof BehavioMaskedEditText) {
            fieldName = ((BehavioMaskedEditText) v).getFieldName();
        } else if (v instanceof BehavioMaskedAppCompatEditText) {
            fieldName = ((BehavioMaskedAppCompatEditText) v).getFieldName();
        } else if (v instanceof BehavioAppCompatEditText) {
            fieldName = ((BehavioAppCompatEditText) v).getFieldName();
        } else if (v instanceof BehavioAnonymousAppCompatEditText) {
            fieldName = ((BehavioAnonymousAppCompatEditText) v).getFieldName();
        } else if (v instanceof EditText) {
            fieldName = v.toString();
        }
        return fieldName;
    }

    private boolean isBehavioEditText(View v) {
        return v instanceof BehavioEditText ||
                v instanceof BehavioAnonymousEditText ||
                v instanceof BehavioAppCompatEditText ||
                v instanceof BehavioMaskedEditText ||
                v instanceof BehavioMaskedAppCompatEditText ||
                v instanceof BehavioAnonymousAppCompatEditText;
    }

    /**
     * Depth-first over the tree; a ViewGroup is only searched, never added itself, so only leaf
     * EditTexts are collected.
     */
    private static void collectEditTexts(ViewGroup parent, ArrayList<EditText> editTexts) {
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectEditTexts((ViewGroup) child, editTexts);
            } else if (child instanceof EditText) {
                editTexts.add((EditText) child);
            }
        }
    }

    /******************************************************************************************
     public interface
     *******************************************************************************************/

    public void collectRawData(boolean collect) {
        // Takes effect at once for sensor callbacks; a gesture includes its raw arrays only if the
        // flag is on when it ends.
        rawCollection = collect;
    }

    public void setOverlayViewGroup(ViewGroup overlay) {
        overlayViewGroup = overlay;
    }

    public void dismissOverlayViewGroup() {
        overlayViewGroup = null;
    }

    /**
     * The r entry is logged even when collection is already stopped, because logging comes before
     * the running check.
     */
    public void stopDataCollection() {
        long ts = System.currentTimeMillis();
        logEventValue("r", (ts - startTime), ts);

        if (!running) {
            return;
        }
        // Stops sensor delivery; queues and statistics keep their contents until the next
        // ACTION_DOWN.
        unregisterSensors();
        // transitionsRegistered is left true after stopping; that is what lets startDataCollection
        // register the transitions again. A receiver left by a request that failed or has not
        // succeeded yet is released too.
        if (transitionsRegistered || transitionReceiver != null) {
            unregisterActivityTransitions();
        }
        running = false;
    }

    /**
     * Logs v first, like stopDataCollection, then re-registers sensors; transitions are requested
     * again only if an earlier request succeeded.
     */
    public void startDataCollection() {
        long ts = System.currentTimeMillis();
        logEventValue("v", (ts - startTime), ts);

        if (running) {
            return;
        }
        registerSensors();
        if (transitionsRegistered) {
            registerActivityTransitions();
        }
        running = true;
    }

    /**
     * registerListener returns false when the default sensor is missing. Linear acceleration is
     * preferred; failing that, the accelerometer with its gravity filter. The gyroscope is
     * preferred; failing that, magnetometer plus accelerometer fusion. If the gyroscope registers,
     * fusionEnabled keeps its previous value.
     */
    public void registerSensors() {
        boolean accelRegistered = false;
        if (!sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 1)) {
            accelRegistered = sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1);
            if (accelRegistered) {
                accelFallback = true;
            }
        }

        if (!sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 1)) {
            boolean mag = true;
            if (!sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 1)) {
                mag = false;
            }
            if (!accelRegistered) {
                // Registers the accelerometer only if the linear-acceleration fallback has not
                // already done so; one accelerometer stream then serves both paths in the
                // listener.
                accelRegistered = sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1);
            }
            if (mag && accelRegistered) {
                fusionEnabled = true;
            } else {
                fusionEnabled = false;
            }
        }

        // Light is optional; a failed registration leaves lightValue at its last value.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), 1);
    }

    public void unregisterSensors() {
        // Removes this listener from all its sensors in one call.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Compares the whole action code, so pointer-down, pointer-up and cancel events are ignored. A
     * cancelled gesture is never finished; its points stay until the next ACTION_DOWN clears them.
     */
    public void addTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // reset sensors
            accelX = new RunningStats(20, -2, 2);
            accelY = new RunningStats(20, -2, 2);
            accelZ = new RunningStats(20, -2, 2);
            gyroX = new RunningStats(20, -10, 10);
            gyroY = new RunningStats(20, -10, 10);
            gyroZ = new RunningStats(20, -10, 10);
            accelXFft = new RunningStatsFft();
            accelYFft = new RunningStatsFft();
            accelZFft = new RunningStatsFft();
            gyroXFft = new RunningStatsFft();
            gyroYFft = new RunningStatsFft();
            gyroZFft = new RunningStatsFft();
            touchPoints.clear();
            flushQueuedSensorData();

            recordTouchEvent(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            recordTouchEvent(ev);
            finishGesture();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            recordTouchEvent(ev);
        }
    }

    /**
     * Appends two groups to the caller's JSON array: ["fg", device object, version object] and
     * ["b", "k", {}, eventLog]. A null or empty input starts from a new array, and invalid JSON
     * returns an empty array with nothing added. collectedData is included as it stands, so a
     * second call repeats the same gestures unless clearData runs between them.
     */
    public String addData(String data) {

        JSONArray dataJson = new JSONArray();
        if (data != null && !data.equals("")) {
            try {
                dataJson = new JSONArray(data);
            } catch (JSONException e) {
                return dataJson.toString();
            }
        }

        try {
            JSONArray outerJson = new JSONArray();
            outerJson.put("fg");

            JSONObject deviceJson = new JSONObject();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            deviceJson.put("model", Build.MODEL);
            deviceJson.put("width", metrics.widthPixels);
            deviceJson.put("height", metrics.heightPixels);

            Point point = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                display.getRealSize(point);
            } else {
                display.getSize(point);
            }
            int realHeight = point.y;
            int realWidth = point.x;

            // Swapping makes realWidth the longer side whatever the rotation; 1080×2340 pixels at
            // 400 dpi gives x = 2.7 and y = 5.85 inches.
            if (realHeight > realWidth) {
                int tmp = realWidth;
                realWidth = realHeight;
                realHeight = tmp;
            }
            deviceJson.put("x", realHeight / metrics.xdpi);
            deviceJson.put("y", realWidth / metrics.ydpi);

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads only the top task, whose top activity class name is recorded when one is
            // returned.
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            if (tasks.size() > 0) {
                deviceJson.put("activity", tasks.get(0).topActivity.getClassName());
            }

            // The activity log is included only once a transition request has succeeded.
            if (transitionsRegistered) {
                deviceJson.put("activitiesDetected", activityLog);
            }

            deviceJson.put("data", collectedData);
            outerJson.put(deviceJson);

            JSONObject versionJson = new JSONObject();
            versionJson.put("version", "2.0");
            outerJson.put(versionJson);

            dataJson.put(outerJson);

            JSONArray logGroup = new JSONArray();
            logGroup.put("b");
            logGroup.put("k");
            JSONObject logMeta = new JSONObject();
            logGroup.put(logMeta);
            logGroup.put(eventLog);
            dataJson.put(logGroup);

        } catch (JSONException e) {
            //fail gracefully
        }

        return dataJson.toString();
    }

    public void clearData() {
        // Only gestures are cleared; eventLog and activityLog keep growing.
        collectedData = new JSONArray();
    }

}
