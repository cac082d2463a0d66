package com.landalio.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landalio.mobilesdk.format.FilteredValues;
import com.landalio.mobilesdk.format.HeaderArrayValues;
import com.landalio.mobilesdk.utils.Statistics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class is used to configure, gather and finally retrieve the data collected by BehavioSDK.
 * </p>
 *
 * <p>
 * Main class for collecting user's timings on android device.
 * The class operates static methods.
 * </p>
 *
 * <p>
 * Refer to the documentation of {@link #getTimingsAsJSONString()} and {@link #clearAll()} for details
 * on retrieving and clearing the collected data.
 * </p>
 */
public class BehavioTimings
{
    public static final String VERSION_2 = "1.9.6.0";

    // Field types of monitored inputs
    public static final String FIELD_TYPE_TEXT_ALPHANUM = "f";
    public static final String FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM = "fa";
    public static final String FIELD_TYPE_MASKED_TEXT_ALPHANUM = "fm";

    /**
     * Contains per-context set of delegates.
     */
    protected static final WeakHashMap<Context, ContextDelegates> delegatesByContext = new WeakHashMap<Context, ContextDelegates>();

    /**
     * Shared across contexts and cleared by destroy of the current context or
     * clearAllCustomArrayTimings.
     */
    protected static final ArrayList<CustomArrayTiming> customArrayTimings = new ArrayList<CustomArrayTiming>();
    private static final Object monitorLock = new Object();

    protected static Statistics accelXStats = new Statistics();
    protected static Statistics accelYStats = new Statistics();
    protected static Statistics accelZStats = new Statistics();
    protected static Statistics gyroXStats = new Statistics();
    protected static Statistics gyroYStats = new Statistics();
    protected static Statistics gyroZStats = new Statistics();

    private static JSONObject versionObject = createVersionObject();
    protected static HashSet<String> removedFeatures = new HashSet<String>();

    /**
     * Weak keys let a destroyed context and its page name be garbage collected.
     */
    private static WeakHashMap<Context, String> pageNames = new WeakHashMap<Context, String>();

    /**
     * -1 means no touch has been recorded since the last reset or clearTouch.
     */
    private static long lastTouchTime = -1;
    private static double lastPressure = -1.0;

    private static WindowManager windowManager = null;
    private static View overlayView = null;
    private static Context currentContext = null;

    private static final Object overlayLock = new Object();
    private static View trackedView = null;

    private static boolean overlayAdded = false;
    private static boolean overlayDisabled = false;

    /**
     * Set when no accelerometer listener could be registered.
     */
    protected static boolean accelerometerMissing = false;
    
    /**
     * Set when neither the gyroscope nor its magnetometer/accelerometer replacement could be registered.
     */
    protected static boolean gyroscopeMissing = false;

    /**
     * Determines if BehavioTimings will use the compressed format for sensor values
     */
    protected static boolean compactSensorFormat = false;
    
    /**
     * Set on whether to monitor movement or not
     */
    protected static boolean monitoringEnabled = true;

    private static boolean gestureListenerEnabled = true;

    protected final static SensorCollector sensorCollector = new SensorCollector();

    /**
     * Disable monitoring with this library. When monitoring is disabled no data is saved.
     */
    public static void disableMonitoring() {
        // Checked only when monitoring starts, on destroy, in restoreFocus and when adding an
        // overlay. Sensor collection that is already running continues.
        monitoringEnabled = false;
    }

    /**
     * Enable monitoring with this library. This is always enabled by default and only needs to be used to if was previously
     * disabled.
     */
    public static void enableMonitoring() {
        monitoringEnabled = true;
    }

    /**
     * Gets the context, if any, that we're currently monitoring.
     */
    protected final static Context getCurrentContext() {
        return currentContext;
    }
    
    /**
     * Starts the accelerometer and gyroscope monitoring
     */
    private static synchronized void startMonitoring(Context ctx)
    {
        // Reset runs before the enabled check, so a disabled library still drops the previous
        // context, overlay and tracked view.
        reset();

        if (!monitoringEnabled) {
            return;
        }
    	currentContext = ctx;

    	SensorCollector collector = sensorCollector;
    	collector.registerListeners();

        ContextDelegates contextDelegates = delegatesByContext.get(ctx);
        // Collection starts when this context has exactly one delegate. start() is a no-op while
        // already collecting, so the statistics are not reset by later calls.
        if (contextDelegates != null && contextDelegates.delegates.size() == 1) {
            collector.start();
        }
    }
    
    /**
     * Resets to an initial state
     */
    private static synchronized void reset() {
    	
    	lastTouchTime = -1;
    	windowManager = null;
    	currentContext = null;
    	overlayView = null;
        overlayAdded = false;
    	setTrackedView(null);
    	setFocusableViewAdded(false);
    	
	}

    /**
     * Call this method if the activity that is being monitored is being destroyed. The overlay and
     * the sensor listeners are removed and the text of the context's fields is cleared.
     *
     * @param ctx
     *        The context that is being destroyed
     */
    public final static void destroy(Context ctx) {
    	
    	LogBridge.i("BehavioTimings","destroy() ");

    	if (!monitoringEnabled) {
            reset();
            return;
        }

        // Remove the initial view listener
        if (currentContext != null && ctx.equals(currentContext))
        {
            // Must run before reset(), because reset() clears currentContext and releaseContext
            // does nothing when it is null.
            releaseContext(currentContext);
        	reset();
            clearAllCustomArrayTimings();
            // After reset() currentContext is null, so this call only stops collection. The
            // listener itself was already unregistered by releaseContext above.
            sensorCollector.unregisterListeners();
        }

        // Remove any other fields' data
        clearContextText(ctx, true);

    }

    
    /**
     * Registers a {@link BehavioEditTextDelegate} to the data that will be returned upon finish.
     *
     * @param delegate
     *        The delegate to monitor
     */
    protected static synchronized void addDelegate(BehavioEditTextDelegate delegate, Context currentContext) {

        ContextDelegates contextDelegates = getDelegates(currentContext);
        contextDelegates.delegates.add(delegate);
    }

    private static ContextDelegates getDelegates(Context context) {
        ContextDelegates contextDelegates;

        // Creation and insertion happen under the map's lock, so concurrent callers get one shared
        // instance per context.
        synchronized (delegatesByContext) {
            contextDelegates = delegatesByContext.get(context);

            if (contextDelegates == null) {
                contextDelegates = new ContextDelegates();
                delegatesByContext.put(context, contextDelegates);
            }
        }

        return contextDelegates;
    }

    /**
     * Moves focus away from the focused monitored view and then requests focus for it again.
     */
    protected final static void restoreFocus() {

        if (!monitoringEnabled) {
            return;
        }

        View targetView = null;

        // A focused monitored field wins. Otherwise the first delegate's view of the current
        // context is used.
        if (currentContext != null && currentContext instanceof Activity) {
            View currentFocus = ((Activity) currentContext).getCurrentFocus();

            if (currentFocus != null && currentFocus instanceof BehavioAbstractEditText) {
                targetView = currentFocus;
            }
        }

        if (targetView == null) {
            targetView = getFirstDelegateView();
        }

        if (targetView != null) {

            // Focus is moved off the target first, so the final requestFocus is a real focus
            // change and not a no-op on an already focused view.
            boolean hasFocus = targetView.hasFocus();
            if (hasFocus) {
                View next = BehavioTimings.findNextFocus(targetView);
                if (next == null) {
                    next = BehavioTimings.findPreviousFocus(targetView);
                }
                if (next != null) {
                    next.requestFocus();
                }
                if (next == null) {
                    targetView.clearFocus();
                }
            }

            targetView.requestFocus();
        }

    }

    private static View findPreviousFocus(View from) {
        return searchFocus(from, View.FOCUS_UP);
    }

    /**
     * Follows the downward focus search starting at the given view and returns the last view found,
     * or null if there is none.
     * @param from
     * @return
     */
    protected final static View findNextFocus(View from) {
        return searchFocus(from, View.FOCUS_DOWN);
    }

    private static View searchFocus(View from, int searchFor) {
        View lastView = null;
        HashSet<View> reached = new HashSet<View>();

        if (from != null) {
            // Follows focusSearch until it returns null or a view already reached, the start
            // included, so a chain that loops back ends, and keeps the last distinct view found.
            reached.add(from);
            do {
                from = from.focusSearch(searchFor);
                if (from != null) {
                    if (!reached.add(from)) {
                        from = null;
                    } else {
                        lastView = from;
                    }
                }
            } while (from != null);
        }
        return lastView;
    }

    private static final JSONArray buildHeaderArray() {

        JSONArray headerArray = new JSONArray();
        headerArray.put("bi");
        headerArray.put("android");

        // WebSettings.getDefaultUserAgent exists only from API 17. Older devices, a missing
        // context or an empty result fall back to the http.agent system property.
        String userAgent = "";
        if (currentContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(currentContext);
            }
        }

        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = System.getProperty("http.agent");
        }

        try {
            // Writes into the shared versionObject, so every build overwrites the previous user
            // agent.
            versionObject.put("useragent", userAgent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        headerArray.put(versionObject);
        return headerArray;
    }

    private static final JSONObject createVersionObject() {

        JSONObject versionObject = new JSONObject();

        try {
            versionObject.put("model", HeaderArrayValues.MODEL_STRING);
            versionObject.put("version", VERSION_2);
        }
        catch (JSONException e) {
            LogBridge.e("BehavioTimings", "getVersionObject() ", e);
        }


        return versionObject;
    }

    private static final JSONArray buildFilteredArray(String fieldtype, String fieldname, FieldTiming timing, FilteredValues filteredValues)
    {
        try {
            JSONArray filteredArray = filteredValues.getFilteredValuesArray(timing.getTimingString().length(), compactSensorFormat);

            // Returns null when both of the first two inner arrays are empty, so fields without
            // filtered data are left out of "fv". A missing inner array throws JSONException,
            // which also returns null.
            if (filteredArray.getJSONArray(0).length() <= 0 && filteredArray.getJSONArray(1).length() <= 0) {
                return null;
            }
            else {
                JSONArray singleFilteredArray = new JSONArray();
                singleFilteredArray.put(fieldtype);
                singleFilteredArray.put(fieldname);
                singleFilteredArray.put(filteredArray);

                return singleFilteredArray;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected final static void addViewListener2(final int x, final int y, final int width, final int height, View anchor) {

        if (!monitoringEnabled) {
            return;
        }

        // Everything below runs under overlayLock, and a second call does nothing until
        // removeOverlay clears overlayAdded.
        synchronized (overlayLock) {
            if (!overlayDisabled && !isOverlayAdded() && currentContext != null) {

                if (anchor == null && currentContext instanceof Activity) {
                    anchor = ((Activity) currentContext).getCurrentFocus();
                }

                windowManager = (WindowManager) currentContext.getSystemService(Context.WINDOW_SERVICE);

                WindowManager.LayoutParams params;
                if (isGestureListenerEnabled()) {

                    int windowType;
                    // From API 26 applications can only use TYPE_APPLICATION_OVERLAY for this kind
                    // of window.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }
                    else
                    {
                        windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                    }
                    // Gesture mode uses a touchable overlay over the given area or anchor, which
                    // forwards its events.
                    params = new WindowManager.LayoutParams(
                            windowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
                    overlayView = createOverlayView(params, x, y, width, height, anchor);


                } else {
                    int windowType;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        }
                        else {
                            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        }

                    // Without the gesture listener the overlay is a 1x1 window that takes no
                    // touches. It still gets ACTION_OUTSIDE events through
                    // FLAG_WATCH_OUTSIDE_TOUCH.
                    params = new WindowManager.LayoutParams(
                            windowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);

                        params.gravity = Gravity.CENTER;
                        params.width = 1;
                        params.height = 1;
                    overlayView = new OverlayView(currentContext, null);
                }

                params.debug("");

                boolean failed = false;
                try {
                    // Adding an overlay window can be refused, for example without overlay
                    // permission. Any exception switches to the fallback below.
                    windowManager.addView(overlayView, params);
                } catch (SecurityException e) {
                    failed = true;
                } catch (WindowManager.BadTokenException e) {
                    failed = true;
                } catch (Exception e) {
                    failed = true;
                }

                // Fall back to a window attached to the activity's token; other contexts have none
                if (failed && currentContext instanceof Activity) {

                    try {
                        // Clears any partly added view before it is reused in a new window. Errors
                        // are ignored because the view may never have been added.
                        windowManager.removeViewImmediate(overlayView);
                    } catch (Exception e) {
                    }

                    final WindowManager.LayoutParams fallbackParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);

                    fallbackParams.gravity = Gravity.CENTER;
                    fallbackParams.width = 1;
                    fallbackParams.height = 1;

                    final Activity activity = (Activity) currentContext;
                    // Attaching to the activity's decor view token binds the window to that
                    // activity instead of using an overlay type. Only an Activity has one.
                    fallbackParams.token = activity.getWindow().getDecorView().getWindowToken();
                    overlayView = new OverlayView(currentContext, null);

                    // Posted to the decor view so the add runs on the UI thread after the current
                    // work. A failure there is swallowed and leaves no overlay.
                    activity.getWindow().getDecorView().post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                windowManager.addView(overlayView, fallbackParams);
                            } catch (Exception e) {
                                return;
                            }

                        }
                    });

                }

                // Set on both paths, including before the posted fallback add has run.
                overlayAdded = true;
            }
        }
    }
	
	
	/**
	 * Removes any overlay that has been added.
	 */
	protected final static void removeOverlay() {
		
		synchronized (overlayLock) {
	        // Only removes when a window manager and view exist and the overlay is marked added.
	        // Removal errors are ignored, but the flag and touch state are still cleared.
	        if (overlayView != null && windowManager != null && isOverlayAdded()) {
	            try {
	                windowManager.removeView(overlayView);
	            } catch (Throwable t) {
	                // Ignore
	            }
                overlayAdded = false;
                clearTouch();
	        }
		}
	}

    /**
     * Lets you know if an overlay has already been added.
     */
    protected final static boolean isOverlayAdded() {
        boolean isAdded;

        synchronized (overlayLock) {
            isAdded = overlayAdded;
        }

        return isAdded;
    }
	
	public final static void addCustomJSONArrayTiming(String fieldname, String fieldtype, JSONArray jsonArray) {
		
		CustomArrayTiming param = new CustomArrayTiming(fieldtype, fieldname, jsonArray);
		customArrayTimings.add(param);
	}

    /**
     * Begins monitoring the given context.
     *
     * @param ctx
     *            The current {@link Context}.
     */
	protected final static void beginMonitoring(Context ctx) {
		startMonitoring(ctx);
	}

    protected final static void releaseContext(Context context) {

        if (currentContext != null)
        {
            synchronized (monitorLock) {
                // The sensors and overlay are released for the current context, or for any context
                // when at most one context is tracked.
                if (context.equals(currentContext) || delegatesByContext.size() <= 1) {
                    if (overlayView != null && windowManager != null) {
                        try {
                            windowManager.removeView(overlayView);
                        } catch (Throwable t) {
                            // Ignore
                        }
                    }
                    clearTouch();
                    sensorCollector.unregisterListeners();
                }
            }
        }
    }

	/**
	 * Returns all the data collected until this point with the behavioral biometric SDK as a JSON
	 * String.
	 *
	 * <p>
	 * If there is no context being monitored, <i>null</i> is returned.
	 * </p>
	 *
	 * @return
	 *         A String containing the JSON representation of the data.
	 */

	public final static String getTimingsAsJSONString() {

        if (currentContext == null) {
            return null;
        }

        JSONArray jsonBatches;
        JSONArray headerArray;
        JSONObject additionalHeaderFeatures;
        JSONArray missingSensors;


        // Sets the Array Variables
        jsonBatches = new JSONArray();
        // Header layout: "bi", "android", the shared version object, then the object with extra
        // header features.
        headerArray = buildHeaderArray();
        additionalHeaderFeatures = new JSONObject();
        // The names list sensors that could not be registered. Compact format writes numbers
        // instead of the two-letter codes.
        missingSensors = new JSONArray();

        // List the sensors that could not be registered
        if (BehavioTimings.accelerometerMissing) {
            if (compactSensorFormat) {
                missingSensors.put(4);
            } else {
                missingSensors.put("ac"); // Accelerometer
            }
        }

        if (BehavioTimings.gyroscopeMissing) {
            if (compactSensorFormat) {
                missingSensors.put(8);
            } else {
                missingSensors.put("gy"); // Gyroscope
            }
        }

        if (missingSensors.length() > 0) {
            try {
                additionalHeaderFeatures.put("ms", missingSensors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The JSONObject is stored by reference, so the "fv" key added later in the loop still
        // shows up in the header.
        headerArray.put(additionalHeaderFeatures);

        jsonBatches.put(headerArray);

        // The page name is appended after the field codes, once they are known.
        JSONArray pageArray = new JSONArray();
        String fieldtype = "w";
        pageArray.put(fieldtype);

        JSONArray fieldCodes = new JSONArray();
        pageArray.put(fieldCodes);

        JSONArray filteredArray = null;
        for (ContextDelegates contextDelegates : delegatesByContext.values()) {

            for (BehavioEditTextDelegate delegate : contextDelegates.delegates) {
                JSONArray batchArray = buildDelegateArray(delegate);

                if (batchArray != null) {
                    jsonBatches.put(batchArray);

                    FieldTiming fieldTiming = delegate.getFieldTiming();
                    if (fieldTiming != null) {

                        // Create the full timing string
                        JSONArray singleFilteredArray = buildFilteredArray(delegate.getFieldType(), delegate.getFieldName(), fieldTiming, fieldTiming.filteredValues);
                        if (singleFilteredArray != null) {
                            if (filteredArray == null) {
                                filteredArray = new JSONArray();
                            }

                            filteredArray.put(singleFilteredArray);

                        }

                        // Create the field codes
                        fieldCodes.put(fieldTiming.getFieldCode());

                    }
                }
            }

            // Add the filtered timings to header
            if (filteredArray != null) {
                try {
                    additionalHeaderFeatures.put("fv", filteredArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Add all custom array timings, once, after the fields of every context
        for (int customTimingPos = 0; customTimingPos < customArrayTimings.size(); customTimingPos++) {
            CustomArrayTiming customTiming = customArrayTimings.get(customTimingPos);
            JSONArray usefulArray = new JSONArray();
            usefulArray.put(customTiming.getFieldType());
            usefulArray.put(customTiming.getFieldName());
            usefulArray.put(customTiming.getData());
            jsonBatches.put(usefulArray);
        }

        // The page entry ["w", field codes, page name] is written only if at least one delegate
        // had a non-empty value.
        if (fieldCodes.length() > 0) {

            String pageName = pageNames.get(currentContext);

            if (pageName == null) {
                pageName = currentContext.getClass().getSimpleName();
            }

            pageArray.put(pageName);
            jsonBatches.put(pageArray);
        }



        return jsonBatches.toString();
	}

    /**
     * Returns a formatted JSONArray for Delegate, or null if the delegate has no value.
     * @param delegate
     * @return
     */
    private static JSONArray buildDelegateArray(BehavioEditTextDelegate delegate) {

        // Fields with a null or empty value produce no batch, no filtered values and no field
        // code.
        if (delegate.getFieldValue() != null && delegate.getFieldValue().length() > 0)
        {
            JSONArray usefulArray = new JSONArray();
            usefulArray.put(delegate.getFieldType());
            usefulArray.put(delegate.getFieldName());
            usefulArray.put(delegate.getFieldValue());

            return usefulArray;
        }

        return null;
    }

    /**
     * <p>
     * Add a name and value to the version object, which is a JSON object that contains the version and user agent
     *  by default.
     *  </p>
     * <p>
     * Only String and double values are allowed, the method will add that name/value to a JSON object which only accepts those types.
     * </p>
     * @param name
     * 			Name of the value to add.
     * @param value
     * 			Value as a String
     */
    public static void addToVersionObject(String name, String value) throws IllegalArgumentException {

        // These keys are written by createVersionObject and buildHeaderArray and cannot be
        // overridden. A null name throws NullPointerException.
        if (name.equals("model") || name.equals("version") || name.equals("useragent")) {
            throw new IllegalArgumentException("Illegal variable name, cannot be the same as the variable names for the standard values");
        }

        try {
            versionObject.put(name, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Add a name and value to the version object, which is a JSON object that contains the version and user agent
     *  by default.
     *  </p>
     * <p>
     * Only String and double values are allowed, the method will add that name/value to a JSON object which only accepts those types.
     * </p>
     * @param name
     * 			Name of the value to add.
     * @param value
     * 			Value as a double
     */
    public static void addToVersionObject(String name, double value) throws IllegalArgumentException {

        if (name.equals("model") || name.equals("version") || name.equals("useragent")) {
            throw new IllegalArgumentException("Illegal variable name, cannot be the same as the variable names for the standard values");
        }

        try {
            versionObject.put(name, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Clear any values that have been added to the version object.
     * </p>
     */
    public static void clearCustomHeaderVariables() {

        // Replaces the object with only model and version. The user agent is added again on the
        // next buildHeaderArray.
        versionObject = createVersionObject();
    }

	/**
	 * <p>
	 * Clears all data that has been saved until now.
	 * </p>
	 *
	 * <p>
	 * Delegates that belong to a context other than the current one are dropped.
	 * </p>
	 */
	public final static void clearAll() {

		synchronized (monitorLock) {
			// Remove text fields data
			for (ContextDelegates contextDelegates : delegatesByContext.values()) {

                for (BehavioEditTextDelegate delegate : contextDelegates.delegates) {
                    delegate.clearText();
                }
            }

            // This clears out delegates belonging to any context other than the current one.
            if (currentContext != null) {
                // Contexts are compared by identity here. Delegates of every context had their
                // text cleared above, and only the current context's entry is kept.
                for (Iterator<Context> contextIterator = delegatesByContext.keySet().iterator(); contextIterator.hasNext(); ) {
                    Context nextContext = contextIterator.next();
                    if (nextContext == currentContext) {
                        continue;
                    }

                    contextIterator.remove();
                }
            }
            else {
                // Clear the whole thing.
                delegatesByContext.clear();
            }
		}
	}

    /**
     * Clears data that belongs to the given context.
     * @param  includeCurrentContext Whether or not to also remove the page name of the context.
     */
    private static void clearContextText(Context context, boolean includeCurrentContext) {

        // Does nothing when a different context is being monitored. With no current context, any
        // context may be cleared.
        if (currentContext != null && currentContext != context) {
            return;
        }

        ContextDelegates contextDelegates = delegatesByContext.get(context);

        if (contextDelegates == null) {
            return;
        }

        try {
            // Clear all text monitors belonging to this context.
            for (BehavioEditTextDelegate delegate : contextDelegates.delegates) {
                delegate.clearText();
            }
        }
        finally {
            // The page name is removed even if clearing a field's text throws.
            if (includeCurrentContext) {
                pageNames.remove(context);
            }
        }
    }

    public final static void clearAllCustomArrayTimings() {
        customArrayTimings.clear();
    }

    /**
     * Formats sensor values into a compressed compact format. Default behavior is verbose mode.
     *
     * @param compactFormat
     *            Boolean indicating if compact mode should be used
     */
    public static void useCompactSensorFormat(boolean compactFormat) {
    	compactSensorFormat = compactFormat;
    }

    /**
     * <p>
     * Adds the given names to the set of removed features.
     * </p>
     *
     * @param features
     *            The names of the features to remove
     */
    public static void removeFeature(String... features) {

        for (String ftr : features) {
            removedFeatures.add(ftr);
        }
    }

    /**
     * <p>
     * Clears the set of removed features.
     * </p>
     */
    public static void clearRemovedFeatures() {
        removedFeatures.clear();
    }

    private static View getFirstDelegateView() {
        if (currentContext != null) {
            ContextDelegates contextDelegates = delegatesByContext.get(currentContext);
            if (contextDelegates == null) {
                return null;
            }

            // Returns the view of the first delegate in iteration order, or null when there is
            // none.
            for (Iterator<BehavioEditTextDelegate> iterator = contextDelegates.delegates.iterator(); iterator.hasNext();) {
                return iterator.next().getView();
            }
        }
        return null;
    }

    protected final static long getLastTouchTime() {
        return lastTouchTime;
    }

    protected final static double getLastPressure() {
        return lastPressure;
    }

    protected final static void recordTouch(Context provider, long time, double pressure) {
        // Touches from a context other than the monitored one are ignored. A real time within 5 ms
        // of the last recorded touch is also dropped: after 1000, a touch at 1003 is ignored and
        // one at 1006 is kept. A time of -1 always passes.
        if (currentContext != null && currentContext != provider) {
            // Ignore anything that doesn't belong to this context.
            return;
        }

        // Check to see if we should record for this time (not everything comes from a view event).
        if (time != -1 && Math.abs(time - lastTouchTime) < 5) {

            // Ignore events too close to the last one.
            return;
        }

        lastTouchTime = time;
        lastPressure = pressure;

        SensorCollector collector = sensorCollector;
        // Snapshots the secondary statistics gathered since the previous touch. Resetting them
        // right after gives each touch the sensor data of its own interval only.
        accelXStats = collector.accelXSecondary;
        accelYStats = collector.accelYSecondary;
        accelZStats = collector.accelZSecondary;
        gyroXStats = collector.gyroXSecondary;
        gyroYStats = collector.gyroYSecondary;
        gyroZStats = collector.gyroZSecondary;

        collector.resetSecondaryStats();
        Context context = currentContext;
        if (context instanceof OverlayListener) {
            ((OverlayListener) context).onLastDown(time);
        }
    }

    protected static void clearTouch() {
        // Records a -1 time and pressure, which marks "no touch" and also cuts the secondary
        // statistics at this point.
        recordTouch(currentContext, -1, -1.0);
    }
    
    /**
     * Find the view that we last tracked.
     */
    protected final static View getTrackedView() {
    	return trackedView;
    }
    
    /**
     * Sets the view to track for the current activity.
     */
    protected final static void setTrackedView(View view) {
    	trackedView = view;
    }

    /**
     * Disable the overlay, without preventing other monitoring.
     */
    public static void disableOverlay() {
        // Also removes any overlay already shown. It stays disabled until enableOverlay.
        overlayDisabled = true;
        removeOverlay();
    }

    /**
     * Enable the overlay if it has previously been disabled.
     */
    public static void enableOverlay() {
        overlayDisabled = false;
        // Only an Activity context can re-add the overlay, anchored to its focused view.
        if (currentContext instanceof Activity) {
            addViewListener2(0, 0, -1, -1, ((Activity) currentContext).getCurrentFocus());
        }
    }

    /**
     * Enables overriding of the page name. If this is not used, the simple class name of the
     *  context is used as the page name.
     * @param pageName
     *  name of the page
     * @param context
     * the context representing this page.
     */
    public static void setPageName(String pageName, Context context){

        pageNames.put(context, pageName);
    }

    /**
     * Reset the page name to the default (The name of the current Context class).
     * @param context
     */
    public static void setDefaultPageName(Context context) {

        pageNames.remove(context);
    }

    /**
     * Returns <b>true</b> if the legacy overlay is enabled; always <b>false</b>.
     *
     * @return
     *   <b>false</b>
     */
    protected final static boolean isLegacyOverlay() {
        return false;
    }

    /**
     * Returns <b>true</b> if the gesture listener is enabled; otherwise <b>false</b>.
     *
     * @return
     *   <b>true</b> if the gesture listener is enabled; otherwise <b>false</b>
     */
    protected final static boolean isGestureListenerEnabled() {
        return gestureListenerEnabled;
    }

    /**
     * If <i>true</i>, a gesture overlay placed over the given area or view is used to listen for
     * touches; otherwise <i>false</i>, a 1x1 pixel overlay that is not touchable is used.
     *
     * @param useGestureListener
     */
    public final static void setUseGestureListener(boolean useGestureListener) {
        gestureListenerEnabled = useGestureListener;
    }

    static final boolean isOldAndroid() {

        // Detects Android 1.x to 3.x from the release string
        String release = Build.VERSION.RELEASE;
        return release.startsWith("1.") || release.startsWith("2.") || release.startsWith("3.");
    }

    /**
     * The method that creates the overlay through which touch event are filtered.
     */
    private final static View createOverlayView(WindowManager.LayoutParams params, int x, int y, int width, int height, final View anchor) {

        // Define dimensions and location of the view.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        // An explicit size is used only when width and height are both non-negative. Otherwise the
        // anchor's screen position and size are used. enableOverlay passes -1, -1 to get the
        // anchor's bounds. With neither, the size falls back to 0 x 0.
        if (width >= 0 && height >= 0) {
            params.width = width;
            params.height = height;

        }
        else if (anchor != null) {
            int [] loc = new int[2];
            anchor.getLocationOnScreen(loc);

            params.x = loc[0];
            params.y = loc[1];
            params.width = anchor.getWidth();
            params.height = anchor.getHeight();
        }
        else {
            params.width = width > 0 ? width : 0;
            params.height = height > 0 ? height : 0;
        }

        // Create the gesture detector.
        final GestureDetector detector = new GestureDetector(currentContext, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });

        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                double pressure = event.getPressure();

                // Only touches outside the overlay window are recorded, with the current
                // wall-clock time and pressure.
                if (action == MotionEvent.ACTION_OUTSIDE) {

                    recordTouch(currentContext, System.currentTimeMillis(), pressure);
                }

                // Every event is forwarded to the anchor if there is one, otherwise to the
                // detector, whose callbacks all decline the event.
                return anchor != null ? anchor.dispatchTouchEvent(event)
                        : detector.onTouchEvent(event);
            }
        };

        final GestureOverlayView gestureView = new GestureOverlayView(currentContext);
        gestureView.setGestureVisible(false);
        gestureView.setFadeEnabled(false);
        // Very long threshold that should never be reached
        gestureView.setGestureStrokeLengthThreshold(10000f);
        gestureView.setOnTouchListener(listener);

        gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {

            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                // Ignore gestures that build on top of touch events.
            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                // Ignore gestures that build on top of touch events.
            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                // Ignore gestures that build on top of touch events.
            }

            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                // Ignore gestures that build on top of touch events.
            }
        });

        overlayView = gestureView;

        return gestureView;
    }

    protected final static View getParentView2(View view) {
        
        View newView = null;

        if (view != null) {
            ViewParent parent = view.getParent();

            if (parent != null) {
                if (parent instanceof LinearLayout) {

                    // Walks up through nested LinearLayouts and stops at the first RelativeLayout.
                    newView = getParentView2((LinearLayout)parent);
                }
                else if(parent instanceof RelativeLayout) {

                    newView = (RelativeLayout)parent;
                }
                else {

                    try {
                        Class<?> parentClass = parent.getClass();
                        // Any other parent is asked through reflection for a getView method. Any
                        // failure, including a missing method, leaves newView null.
                        Method getView = parentClass.getMethod("getView");

                        if (getView != null) {
                            newView = (View) getView.invoke(parent);
                        }
                    } catch (Exception e) {
                        LogBridge.e("BehavioTimings", "getParentView() ", e);
                    }
                }
            }

            // Restore the incoming view if the resolved view was null.
            if (newView == null) {
                newView = view;
            }
        }

        return newView;
    }

	private static final String TAG = "BehavioTimings";

	/**
	 * Developer layer. Not used in release version
	 */
	protected static final boolean DEBUG = false;

	/**
	 * Developer layer. Not used in release version
	 */
	protected static final boolean VERBOSE = false;

	protected static final Context getActivity() {
		return currentContext;
	}
	
	private static boolean focusableViewAdded = false;
		
	/**
	 * Private methods
	 */
	private synchronized static void init(Context context) {
		// reset() only drops windowManager and overlayView and does not remove the view from the window, so
		// remove the overlay before calling this again.
		reset();
		currentContext = context;
	}

	public static final void destroy() {
		// Unregisters every field and custom timing; the overlay is not removed here.
		reset();
		delegatesByContext.clear();
		customArrayTimings.clear();
	}
	
	/**
	 * Moves the focus to a neighbouring focusable view and back to the
	 * currently focused view (or the first registered field).
	 */
	public static final void produceFocusChange() {
		View currentView = null;
		if (currentContext != null && currentContext instanceof Activity) {
			Activity c = (Activity) currentContext;
			currentView = c.getCurrentFocus();
		}

		// Falls back to the first registered field when the context is not an Activity or nothing
		// is focused.
		if (currentView == null) {
			currentView = getFirstDelegateView();
		} 
		
		if (currentView != null) {
			// A view without focus only needs requestFocus(); a focused one is first moved away so
			// that regaining focus is a real change.
			if (currentView.hasFocus()) {
				View focusableView = searchNextFocusableView(currentView);
				if (focusableView == null) {
					focusableView = searchPreviousFocusableView(currentView);
				}
				if (focusableView != null) {
					focusableView.requestFocus();
				}
			}

			currentView.requestFocus();
		}
	}

	private static View searchPreviousFocusableView(View v) {
		return searchFocusableView(v, View.FOCUS_UP);
	}
	
	protected static final View searchNextFocusableView(View v) {
		return searchFocusableView(v, View.FOCUS_DOWN);
	}
	
	/**
	 * Returns the last view reached by repeating focusSearch in one direction, the end of the
	 * chain rather than the neighbour; null if the first search finds nothing.
	 */
	private static View searchFocusableView(View currentView, int direction) {
		View returnView = null;

		if (currentView != null) {
			View lastView = null;
			HashSet<View> reached = new HashSet<View>();
			reached.add(currentView);
			// follow the focus chain until it ends or comes back to a view already reached
			do {
				currentView = currentView.focusSearch(direction);
				if (currentView != null) {
					// The search returning a view already reached, the start included, marks the
					// end of the chain.
					if (!reached.add(currentView)) {
						currentView = null;
					} else {
						lastView = currentView;
					}
				}
			} while (currentView != null);

			returnView = lastView;
		}

		return returnView;
	}

	/**
	 * The current SDK version is added at the beginning of every message
	 * 
	 * Used by {@link #getTimingsAsJSONString()}
	 * 
	 * @param mainJSON
	 */
	protected static final void addVersionInfo(JSONArray mainJSON) {
		// Appends ["bi","android",{"version":VERSION_2}] as the first entry.
		JSONArray tempJSONArray = new JSONArray();
		JSONObject tempJSONObject = new JSONObject();

		tempJSONArray.put("bi");
		tempJSONArray.put("android");

		try {
			tempJSONObject.put("version", VERSION_2);
			tempJSONArray.put(tempJSONObject);

			mainJSON.put(tempJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Add transparent view as overlay to track touch events 
	 * outside all {@link BehavioEditText} and {@link BehavioAnonymousEditText}.
	 *  
	 * @see WindowManager#addView(View, android.view.ViewGroup.LayoutParams)
	 */
	public final static void addViewListener() {
		// Negative width and height make the overlay take the focused view's position and size.
		addViewListener2(0, 0, -1, -1, null);
	}

	/**
	 * @see WindowManager#addView(View, android.view.ViewGroup.LayoutParams)
	 *  
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param currentView
	 */
	protected final static void addViewListener(int x, int y, int width, int height, View currentView) {
		String methodName = "addViewListener("+overlayAdded+") ";
		LogBridge.i(TAG, methodName+"activity: "+currentContext);
		
		// Does nothing before addKeyDownListener() has set a context, or while an overlay is
		// already added.
		if (!overlayAdded && currentContext != null) {
			if (currentView == null && currentContext instanceof Activity) {
				Activity c = (Activity) currentContext;
				currentView = c.getCurrentFocus();
			}
			
			windowManager = (WindowManager) currentContext.getSystemService(Context.WINDOW_SERVICE);
			LayoutParams params = null;
			// isUseGestureListener() always returns true, so the OverlayView branch below is not
			// taken.
			if (isUseGestureListener()) {
				// Use GestureOverlayView as transparent view
				params = new LayoutParams(LayoutParams.TYPE_SYSTEM_ALERT, 
						LayoutParams.FLAG_NOT_FOCUSABLE | 
						LayoutParams.FLAG_NOT_TOUCH_MODAL | 
						LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
						PixelFormat.TRANSLUCENT);
				overlayView = getOverlayView(params, x, y, width, height, currentView);
			} else {
				// Use view with size 1x1 as transparent view  
				params = new LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.CENTER;
				params.width = 1;
				params.height = 1;
				// With no target view, OverlayView records outside touches as the last touch time instead of
				// forwarding them.
				overlayView = new OverlayView(currentContext, null);
			}
			
			params.debug("");
			// TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission, otherwise
			// addView() throws.
			windowManager.addView(overlayView, params);
			
			// Set only after addView() returns; if it throws, the flag stays false.
			overlayAdded = true;
		}
	}

	/**
	 * Remove the added overlayView through {@link #addViewListener()}
	 */
	public final static void removeViewListener() {
		String methodName = "removeViewListener("+overlayAdded+") ";
		LogBridge.i(TAG, methodName+"overlayView: "+overlayView);
		
		if (overlayView != null && windowManager != null) {
			// Without overlayAdded nothing happens, even if an overlay exists. Removal errors
			// are ignored; the flag and the last touch time are reset either way.
			if (overlayAdded) {
				try {
					windowManager.removeView(overlayView);
				} catch (Throwable e) {
				}

				overlayAdded = false;
				clearTouch();
			}
		}		
	}

	/**
	 * Resets the state and stores the context used for tracking
	 * 
	 * Usually called in the beginning typically in onResume()
	 * 
	 * @param context
	 */
	public final static void addKeyDownListener(Context context) {
		LogBridge.i(TAG, "addKeyDownListener(): "+context);
		// Also resets the last touch time and forgets any overlay, see init().
		init(context);
	}
	
	/**
	 * Remove the overlay view, if any, and reset the last touch time
	 * 
	 * Usually called in the end typically in onPause()
	 */
	public final static void removeKeyDownListener() {
		LogBridge.i(TAG, "removeKeyDownListener() overlayView: "+overlayView);
		// overlayAdded is left true, so addViewListener() adds nothing again until
		// addKeyDownListener() resets it.
		if (overlayView != null && windowManager!=null) {
			try {
				windowManager.removeView(overlayView);
			} catch (Throwable e) {
			}
		}
		
		clearTouch();
	}

	/**
	 * Clear custom timings
	 */
	public final static void clearAllCustom() {
		customArrayTimings.clear();
	}

	/**
	 * Time of the last recorded touch event, used by the text watchers
	 * 
	 * @return
	 */
	protected final static long getLastDown() {
		// -1 means no outside touch was recorded since the last reset or listener removal; the
		// watchers then record only the up time.
		return lastTouchTime;
	}

	/**
	 *
	 * @param lastDown
	 */
	protected final static void setLastDown(long lastDown) {
		BehavioTimings.lastTouchTime = lastDown;
	}

	/**
	 * @return focusableViewAdded
	 */
	protected final static boolean isFocusableViewAdded() {
		return focusableViewAdded;
	}

	protected final static void setFocusableViewAdded(boolean focusableViewAdded) {
		BehavioTimings.focusableViewAdded = focusableViewAdded;
	}

	protected final static boolean isUseDefaultInputConnection() {
		// Always false, so every field calls addListener().
		return false;
	}
	
	protected final static boolean isUseGestureListener() {
		return true;
	}

	/**
	 * An explicit width and height win; otherwise size and screen position come from currentView,
	 * or the window is 0x0 at (x, y) when it is null. E.g. (0, 0, -1, -1, null) gives a 0x0
	 * window.
	 */
	private static View getOverlayView(LayoutParams params, int x, int y, 
			int width, int height, View currentView) {
		params.gravity = Gravity.TOP | Gravity.LEFT;
		final View parentView = currentView;

		params.x = x;
		params.y = y;
		if (width >= 0 && height >= 0) {
			params.width = width;
			params.height = height;
		} else if (parentView != null) {
			int[] location = new int[2];
			parentView.getLocationOnScreen(location);
			params.x = location[0];
			params.y = location[1];

			params.width = parentView.getWidth();
			params.height = parentView.getHeight();
		} else {
			params.width = width > 0 ? width : 0;
			params.height = height > 0 ? height : 0;
		}

		//Attach GestureDetector
		final GestureDetector gestureDetector = 
				new GestureDetector(currentContext, new GestureDetector.OnGestureListener() {
			private static final String TAG = "BehavioTimings.GestureDetector";

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				LogBridge.v(TAG, "onSingleTapUp(): "+e);
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				LogBridge.v(TAG, "onShowPress(): "+e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, 
					float distanceX, float distanceY) {
				LogBridge.v(TAG, "onScroll(): "+e1);
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				LogBridge.v(TAG, "onLongPress(): "+e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, 
					float velocityX, float velocityY) {
				LogBridge.v(TAG, "onFling(): "+e1);
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				String methodName = "onDown() ";
				LogBridge.i(BehavioTimings.TAG, methodName+"time: "+e.getEventTime());
				return false;
			}
		});

		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			private static final String TAG = "BehavioTimings.OnTouchListener";

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String methodName = "onTouch() ";

				int action = event.getAction();
				LogBridge.i(BehavioTimings.TAG, methodName+"action: "+action);
				// Touches outside the overlay window stamp the last touch time, which the watchers use as the
				// key-down time.
				if (action == MotionEvent.ACTION_OUTSIDE) {
					BehavioTimings.recordTouch(currentContext, System.currentTimeMillis(), event.getPressure());
				}

				// pass the touch on to the view below the overlay
				if (parentView!=null) {
					// Every action is forwarded, so currentView still receives the touches.
					parentView.dispatchTouchEvent(event);
				}

				return gestureDetector.onTouchEvent(event);
			}
		};
		
		//listener for the OverlayView
		GestureOverlayView.OnGestureListener gestureProcessListener = new GestureOverlayView.OnGestureListener() {
			private static final String TAG = "BehavioTimings.OnGestureListener";

			@Override
			public void onGestureStarted(GestureOverlayView overlay, 
					MotionEvent event) {
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay, 
					MotionEvent event) {
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay, 
					MotionEvent event) {
			}

			@Override
			public void onGesture(GestureOverlayView overlay, 
					MotionEvent event) {
			}
		};
		
		// Also stored in the static overlayView before addViewListener() adds it to the window.
		overlayView = new GestureOverlayView(currentContext);
		overlayView.setOnTouchListener(gestureListener);
		((GestureOverlayView) overlayView).addOnGestureListener(gestureProcessListener);

		return overlayView;
	}

	/**
	 * Returns the enclosing view of the given view, or the view itself
	 * when none is found
	 * 
	 * @param v
	 * @return
	 */
	protected final static View getParentView(View v) {
		String methodName = "getParentView() ";
		
		View parentView = null;
		if (v != null) {
			// LinearLayout parents are followed upward recursively, a RelativeLayout is returned,
			// other parents are asked through a reflective getView(); v itself is the fallback and
			// null gives null.
			ViewParent p = v.getParent();
			if (p != null) {
				if (p instanceof LinearLayout) {
					parentView = getParentView((LinearLayout) p);
				} else if (p instanceof RelativeLayout) {
					parentView = (RelativeLayout) p;
				} else {
					Method method = null;
					try {
						// null stands for no arguments; any lookup or invocation failure is logged
						// and leaves v as the result.
						method = (p.getClass()).getMethod("getView", null);
						if (method != null) {
							parentView = (View) method.invoke(p, null);
						}
					} catch (Exception e) {
						LogBridge.e(TAG, methodName, e);
					}
				}
			}

			if (parentView==null)
				parentView = v;
		}

		return parentView;
	}

	public final static boolean isOldRelease() {
		boolean isOldRelease = false;

		// True only when the release string is 1.x, 2.x or 3.x.
		String release = Build.VERSION.RELEASE;
		
		if (release.startsWith("1.")) {
			isOldRelease = true;
		} else if (release.startsWith("2.")) {
			isOldRelease = true;
		} else if (release.startsWith("3.")) {
			isOldRelease = true;
		}
		
		return isOldRelease;
	}

    /**
     * Keeps two statistics sets per axis that get the same samples. Secondary sets are taken and
     * reset on each touch, primary sets are reset separately.
     */
    protected final static class SensorCollector {

        protected Statistics accelXPrimary = new Statistics();
        protected Statistics accelXSecondary = new Statistics();

        protected Statistics gyroXPrimary = new Statistics();
        protected Statistics gyroXSecondary = new Statistics();

        protected Statistics accelYPrimary = new Statistics();
        protected Statistics accelYSecondary = new Statistics();

        protected Statistics gyroYPrimary = new Statistics();
        protected Statistics gyroYSecondary = new Statistics();

        protected Statistics accelZPrimary = new Statistics();
        protected Statistics accelZSecondary = new Statistics();

        protected Statistics gyroZPrimary = new Statistics();
        protected Statistics gyroZSecondary = new Statistics();

        private boolean orientationEnabled = false;
        private boolean accelResidualEnabled = false;
        private boolean collecting = false;

        private final SensorEventListener sensorListener = new SensorEventListener() {
            float[] lowPassAccel = {0, 0, 0};

            private void addAbsValue(float input, Statistics statistics) {

                // NaN and infinite values are skipped, and only magnitudes are stored.
                if (Float.isNaN(input) || Float.isInfinite(input)) {
                    return;
                }

                input = Math.abs(input);
                statistics.add(input, 60000);
            }

            // Removes gravity from raw accelerometer values with a low-pass filter
            private void updateAccelResiduals(SensorEvent event) {

                float [] residuals = new float[3];
                // Low-pass filter with weight 0.8 estimates gravity, and the residual is the raw
                // value minus that estimate. Example: starting from 0 with a steady 9.8, the
                // estimate becomes 1.96 and the residual 7.84, then 3.528 and 6.272, so the
                // residual decays toward 0 while the device is still.
                residuals[0] = event.values[0] - (lowPassAccel[0] = 0.8f * lowPassAccel[0] + (1 - 0.8f) * event.values[0]);
                addAbsValue(residuals[0], accelXPrimary);
                addAbsValue(residuals[0], accelXSecondary);

                residuals[1] = event.values[1] - (lowPassAccel[1] = 0.8f * lowPassAccel[1] + (1 - 0.8f) * event.values[1]);
                addAbsValue(residuals[1], accelYPrimary);
                addAbsValue(residuals[1], accelYSecondary);

                residuals[2] = event.values[2] - (lowPassAccel[2] = 0.8f * lowPassAccel[2] + (1 - 0.8f) * event.values[2]);
                addAbsValue(residuals[2], accelZPrimary);
                addAbsValue(residuals[2], accelZSecondary);

            }

            @Override
            public void onSensorChanged(SensorEvent event) {

                // Listeners stay registered between start and stop, so events are dropped here
                // instead of being unregistered.
                if (!collecting) {
                    return;
                }
            	
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

                    addAbsValue(event.values[0], gyroXPrimary);
                    addAbsValue(event.values[0], gyroXSecondary);

                    addAbsValue(event.values[1], gyroYPrimary);
                    addAbsValue(event.values[1], gyroYSecondary);

                    addAbsValue(event.values[2], gyroZPrimary);
                    addAbsValue(event.values[2], gyroZSecondary);
                }

                else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {

                    addAbsValue(event.values[0], accelXPrimary);
                    addAbsValue(event.values[0], accelXSecondary);

                    addAbsValue(event.values[1], accelYPrimary);
                    addAbsValue(event.values[1], accelYSecondary);

                    addAbsValue(event.values[2], accelZPrimary);
                    addAbsValue(event.values[2], accelZSecondary);
                }
                else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // The raw accelerometer is used for residual motion only when linear
                    // acceleration could not be registered. The same events also feed the
                    // orientation estimate.
                    if (accelResidualEnabled) {
                        updateAccelResiduals(event);
                    }

                    if (!orientationEnabled) {
                        return;
                    }

                    if (Float.isNaN(event.values[0]) || Float.isNaN(event.values[1]) || Float.isNaN(event.values[2])) {
                        return;
                    }

                    // Equal-weight blend of the new reading with the previous estimate. Example:
                    // previous 0 and input 10 give 5, and a second input of 10 gives 7.5.
                    gravity = blendVectors(event.values, gravity, 0.5f, 0.5f);

                    float[] rotVec;
                    // Event timestamps are in nanoseconds, so 20,000,000 ns gives 0.02 s. On the
                    // first event lastTimestamp is still 0, so deltaTime spans the whole event
                    // timestamp.
                    final float deltaTime = (event.timestamp - lastTimestamp) * 1e-9f;
                    lastTimestamp = event.timestamp;
                    rotVec = smoothRotation(deltaTime);

                    addAbsValue(rotVec[0], gyroXPrimary);
                    addAbsValue(rotVec[0], gyroXSecondary);

                    addAbsValue(rotVec[1], gyroYPrimary);
                    addAbsValue(rotVec[1], gyroYSecondary);

                    addAbsValue(rotVec[2], gyroZPrimary);
                    addAbsValue(rotVec[2], gyroZSecondary);
                }
                else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                    if (!orientationEnabled) {
                        return;
                    }

                    if (Float.isNaN(event.values[0]) || Float.isNaN(event.values[1]) || Float.isNaN(event.values[2])) {
                        return;
                    }

                    magneticField = blendVectors(event.values, magneticField, 0.5f, 0.5f);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        private float[] magneticField = new float[3], gravity = new float[3], previousAverage = { 0, 0, 0 };
        private Queue<float[]> rotationHistory = new LinkedList<>(), deltaHistory = new LinkedList<>();
        private long lastTimestamp;

        private void registerListeners() {

            Context context = currentContext;
            SensorManager sensorManager = (SensorManager) (context != null ? context.getSystemService(Context.SENSOR_SERVICE)
                    : null);

            if (sensorManager != null) {

                boolean accelerometerUsed = false;
                // Linear acceleration is preferred. The raw accelerometer is the fallback, with
                // gravity removed by the low-pass filter.
                if (!sensorManager.registerListener(sensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_GAME)) {

                    // This local flag tracks whether the raw accelerometer is registered, so the
                    // gyroscope fallback below does not register it twice.
                    if ((accelerometerUsed = sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_GAME))) {

                        accelResidualEnabled = true;
                    }
                    else {

                        // No accelerometer could be registered.
                        BehavioTimings.accelerometerMissing = true;
                    }
                }

                if (!sensorManager.registerListener(sensorListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_GAME)) {

                    final boolean magnetometerRegistered = sensorManager.registerListener(sensorListener,
                            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_GAME);

                    // Without a gyroscope, rotation is estimated from gravity and the magnetic
                    // field, which needs both sensors.
                    if (!accelerometerUsed && sensorManager.registerListener(sensorListener,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_GAME)) {
                        accelerometerUsed = true;
                    }

                    // The static flag reports the gyroscope as missing when either replacement
                    // sensor is missing, and orientation events are then ignored.
                    if (!magnetometerRegistered || !accelerometerUsed) {

                        // If either failed, fail both
                        BehavioTimings.gyroscopeMissing = true;
                        orientationEnabled = false;
                    }
                    else {

                        orientationEnabled = true;
                    }
                }
            }
        }

        /**
         * Stops collection first, so events still arriving before unregistration are ignored.
         */
        private void unregisterListeners() {

            stop();

            SensorManager sensorManager = (SensorManager) (currentContext != null ? currentContext.getSystemService(Context.SENSOR_SERVICE)
                    : null);

            if (sensorManager != null) {
                // Note: Without a reference to the sensor, all registrations will be cleared.
                sensorManager.unregisterListener(sensorListener);
            }
        }

        private float[] blendVectors(float[] input, float[] R, float a1, float a2) {

            float[] result = new float[3];

            result[0] = a1 * input[0] + a2 * R[0];
            result[1] = a1 * input[1] + a2 * R[1];
            result[2] = a1 * input[2] + a2 * R[2];

            return result;
        }

        // Estimates rotation from gravity and magnetic field, smoothed over the last 20 values
        private float[] smoothRotation(float deltaTime) {

            float[] R = new float[9];
            float[] returnValue = new float[3];
            if (SensorManager.getRotationMatrix(R, null, gravity, magneticField)) {

                float[] Q = matrixToQuaternion(R);
                float[] rotVec = quaternionToRotationVector(Q, deltaTime);

                float[] newAverage = new float[3];
                // The current value and up to 19 stored values are each divided by 20. The divisor
                // stays 20 while the history is short, so early averages are pulled toward zero.
                // Example: a first value of 2.0 averages to 0.1.
                newAverage[0] = rotVec[0] / 20f;
                newAverage[1] = rotVec[1] / 20f;
                newAverage[2] = rotVec[2] / 20f;

                for (float[] element : rotationHistory) {

                    newAverage[0] += element[0] / 20f;
                    newAverage[1] += element[1] / 20f;
                    newAverage[2] += element[2] / 20f;
                }

                // The current value is added only after the average is computed, and the queue is
                // trimmed to 19 entries so the next call sums at most 20 values.
                rotationHistory.add(rotVec);
                if (rotationHistory.size() > 20 - 1) {

                    rotationHistory.remove();
                }

                // Change of the moving average
                float[] delta = new float[3];
                // Change of the moving average since the previous event. It is then smoothed over
                // 20 slots the same way, so the returned value is an average of averages.
                delta[0] = (newAverage[0] - previousAverage[0]);
                delta[1] = (newAverage[1] - previousAverage[1]);
                delta[2] = (newAverage[2] - previousAverage[2]);

                previousAverage = newAverage;

                float[] newDeltaAverage = new float[3];
                newDeltaAverage[0] = delta[0] / 20f;
                newDeltaAverage[1] = delta[1] / 20f;
                newDeltaAverage[2] = delta[2] / 20f;

                for (float[] element : deltaHistory) {

                    newDeltaAverage[0] += element[0] / 20f;
                    newDeltaAverage[1] += element[1] / 20f;
                    newDeltaAverage[2] += element[2] / 20f;
                }

                deltaHistory.add(delta);
                if (deltaHistory.size() > 20 - 1) {

                    deltaHistory.remove();
                }

                returnValue = newDeltaAverage;
            }

            return returnValue;
        }

        private float[] matrixToQuaternion(float[] matrix) {

            float[] Q = new float[4];
            // Quaternion from the trace of the 3x3 rotation matrix. The identity matrix has trace
            // 3 and gives Q = (0, 0, 0, 1). A trace of -1 makes Q[3] zero, so the other components
            // become infinite or NaN, and addAbsValue discards them.
            Q[3] = 0.5f * (float) Math.sqrt(1 + matrix[0] + matrix[4] + matrix[8]);
            Q[0] = 0.25f / Q[3] * (matrix[7] - matrix[5]);
            Q[1] = 0.25f / Q[3] * (matrix[2] - matrix[6]);
            Q[2] = 0.25f / Q[3] * (matrix[3] - matrix[1]);

            return Q;
        }

        private float[] quaternionToRotationVector(float[] Q, float deltaTime) {

            // acos(w) is half the rotation angle, so doubling it and dividing by deltaTime gives
            // an angle per second. Example: theta 0.05 and deltaTime 0.02 give 5 per second along
            // the axis.
            float theta = (float) Math.acos(Q[3]);
            float degreeDiff = theta / deltaTime;
            float unitMultiplier = degreeDiff * 2;

            // For w = 1, sin(theta) is 0 and the axis components become NaN, which addAbsValue
            // discards.
            float s = (float) Math.sin(theta);
            float ux, uy, uz;
            ux = Q[0] / s;
            uy = Q[1] / s;
            uz = Q[2] / s;

            return new float[]{ux * unitMultiplier, uy * unitMultiplier, uz * unitMultiplier};
        }

        protected void start() {

            // Statistics are replaced only on the change from stopped to collecting, so repeated
            // calls keep the data gathered so far.
            if (!collecting) {

                collecting = true;

                accelXPrimary = new Statistics();
                accelXSecondary = new Statistics();

                accelYPrimary = new Statistics();
                accelYSecondary = new Statistics();

                accelZPrimary = new Statistics();
                accelZSecondary = new Statistics();

                gyroXPrimary = new Statistics();
                gyroXSecondary = new Statistics();
                gyroYPrimary = new Statistics();
                gyroYSecondary = new Statistics();
                gyroZPrimary = new Statistics();
                gyroZSecondary = new Statistics();
            }
        }

        protected void stop() {

            collecting = false;
        }

        protected void resetPrimaryStats() {

            accelXPrimary = new Statistics();
            accelYPrimary = new Statistics();
            accelZPrimary = new Statistics();

            gyroXPrimary = new Statistics();
            gyroYPrimary = new Statistics();
            gyroZPrimary = new Statistics();
        }

        protected void resetSecondaryStats() {

            accelXSecondary = new Statistics();
            accelYSecondary = new Statistics();
            accelZSecondary = new Statistics();

            gyroXSecondary = new Statistics();
            gyroYSecondary = new Statistics();
            gyroZSecondary = new Statistics();
        }

        protected void resetAllStats() {

            accelXPrimary = new Statistics();
            accelXSecondary = new Statistics();

            accelYPrimary = new Statistics();
            accelYSecondary = new Statistics();

            accelZPrimary = new Statistics();
            accelZSecondary = new Statistics();

            gyroXPrimary = new Statistics();
            gyroXSecondary = new Statistics();
            gyroYPrimary = new Statistics();
            gyroYSecondary = new Statistics();
            gyroZPrimary = new Statistics();
            gyroZSecondary = new Statistics();
        }
    }

    /**
     * Implemented by a monitored context to be told the time of each recorded touch, or -1 when
     * touch state is cleared.
     */
    public interface OverlayListener {
        public void onLastDown(long time);
    }
}
