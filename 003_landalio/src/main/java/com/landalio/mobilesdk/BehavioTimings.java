package com.landalio.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * Main class for collecting user's timings on android device.
 * 
 * <p>
 * The class operates static methods.
 * </p>
 * 
 */
public class BehavioTimings {
	private static final String TAG = "BehavioTimings";

	/**
	 * Developer layer. Not used in release version
	 */
	protected static final boolean DEBUG = false;

	/**
	 * Developer layer. Not used in release version
	 */
	protected static final boolean VERBOSE = false;

	public static final String FIELD_TYPE_TEXT_ALPHANUM = "f";
	public static final String FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM = "fa";

	/**
	 * Sent as the version entry by addVersionInfo() at the start of every export.
	 */
	public static final String VERSION_2 = "1.5.0";

	/**
	 * Registered {@link BehavioEditText} fields
	 */
	protected static final ArrayList<BehavioEditText> behavioEditList = new ArrayList<BehavioEditText>();

	/**
	 * Registered {@link BehavioAnonymousEditText} fields
	 */
	protected static final ArrayList<BehavioAnonymousEditText> behavioEditAnonymousList = new ArrayList<BehavioAnonymousEditText>();

	/**
	 * Package private collection for static timings
	 */
	protected static final ArrayList<CustomJSONArray> behavioCustomJSONArrayList = new ArrayList<CustomJSONArray>();

	/**
	 * See: {@link #getLastDown()}
	 */
	private static long lastDown = -1;

	/**
	 * Window manager and transparent overlay view added by {@link #addViewListener()}
	 */
	private static WindowManager wm = null;
	private static View overlayView = null;
	/**
	 * May be any Context; focus lookups only happen when it is an Activity.
	 */
	private static Context activity = null;
	protected static final Context getActivity() {
		return activity;
	}
	
	/**
	 * After calling {@link #addViewListener()}, it is not necessary to call it again
	 */
	private static boolean isListenerAdded = false;

	private static boolean focusableViewAdded = false;
		
	/**
	 * Private methods
	 */
	private synchronized static void init(Context context) {
		// reset() only drops wm and overlayView and does not remove the view from the window, so
		// remove the overlay before calling this again.
		reset();
		activity = context;
	}

	private synchronized static void reset() {
		lastDown = -1;
		wm = null;
		activity = null;
		overlayView = null;
		isListenerAdded = false;
		BehavioTimings.setFocusableViewAdded(false);
	}

	public static final void destroy() {
		// Unregisters every field and custom timing; the overlay is not removed here.
		reset();
		behavioEditList.clear();
		behavioEditAnonymousList.clear();
		behavioCustomJSONArrayList.clear();
	}
	
	/**
	 * Moves the focus to a neighbouring focusable view and back to the
	 * currently focused view (or the first registered field).
	 */
	public static final void produceFocusChange() {
		String methodName = "produceFocusChange() ";
		
		View currentView = null;
		if (activity != null && activity instanceof Activity) {
			Activity c = (Activity) activity;
			currentView = c.getCurrentFocus();
		}

		// Falls back to the first registered field when the context is not an Activity or nothing
		// is focused.
		if (currentView == null) {
			currentView = getFirstView();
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
		String methodName = "searchFocusableView() ";

		View returnView = null;

		if (currentView != null) {
			View lastView = null;
			// follow the focus chain until it ends or repeats the same view
			do {
				currentView = currentView.focusSearch(direction);
				if (currentView != null) {
					// The search returning the view just reached marks the end of the chain.
					if (currentView == lastView) {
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
		// Appends ["bi","android",{"version":"1.5.0"}] as the first entry.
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
		addViewListener(0, 0, -1, -1, null);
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
		String methodName = "addViewListener("+isListenerAdded+") ";
		LogBridge.i(TAG, methodName+"activity: "+activity);
		
		// Does nothing before addKeyDownListener() has set a context, or while an overlay is
		// already added.
		if (!isListenerAdded && activity != null) {
			if (currentView == null && activity instanceof Activity) {
				Activity c = (Activity) activity;
				currentView = c.getCurrentFocus();
			}
			
			wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			LayoutParams params = null;
			// isUseGestureListener() always returns true, so the DrawView branch below is not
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
				// With no target view, DrawView records outside touches as lastDown instead of
				// forwarding them.
				overlayView = new DrawView(activity, null);
			}
			
			params.debug("");
			// TYPE_SYSTEM_ALERT windows need the SYSTEM_ALERT_WINDOW permission, otherwise
			// addView() throws.
			wm.addView(overlayView, params);
			
			// Set only after addView() returns; if it throws, the flag stays false.
			isListenerAdded = true;
		}
	}

	/**
	 * Remove the added overlayView through {@link #addViewListener()}
	 */
	public final static void removeViewListener() {
		String methodName = "removeViewListener("+isListenerAdded+") ";
		LogBridge.i(TAG, methodName+"overlayView: "+overlayView);
		
		if (overlayView != null && wm != null) {
			// Without isListenerAdded nothing happens, even if an overlay exists. Removal errors
			// are ignored; the flag and lastDown are reset either way.
			if (isListenerAdded) {
				try {
					wm.removeView(overlayView);
				} catch (Throwable e) {
				}

				isListenerAdded = false;
				setLastDown(-1);
			}
		}		
	}

	/**
	 * Add Custom timings
	 * 
	 * @param fieldname
	 * @param fieldtype
	 * @param data
	 * 
	 * @see BehavioTimings#clearAllCustom()
	 */
	public final static void addCustomJSONArrayTiming(String fieldname, String fieldtype, JSONArray data) {
		// The constructor takes type before name, the reverse of this method's parameters. Entries
		// stay until clearAllCustom() or destroy().
		CustomJSONArray cj = new CustomJSONArray(fieldtype, fieldname, data);
		behavioCustomJSONArrayList.add(cj);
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
		// Also resets lastDown and forgets any overlay, see init().
		init(context);
	}
	
	/**
	 * Remove the overlay view, if any, and reset the last touch time
	 * 
	 * Usually called in the end typically in onPause()
	 */
	public final static void removeKeyDownListener() {
		LogBridge.i(TAG, "removeKeyDownListener() overlayView: "+overlayView);
		// isListenerAdded is left true, so addViewListener() adds nothing again until
		// addKeyDownListener() resets it.
		if (overlayView != null && wm!=null) {
			try {
				wm.removeView(overlayView);
			} catch (Throwable e) {
			}
		}
		
		setLastDown(-1);
	}

	/**
	 * Transform all collected timings to Json String
	 * 
	 * @return
	 */
	public final static String getTimingsAsJSONString() {
		// Order: version, anonymous fields, plain fields, then custom entries, each as [type,
		// name, data]. Fields with no timings are skipped; custom entries always appear. Nothing
		// is cleared.
		JSONArray tempJSONArray = new JSONArray();
		JSONArray mainJSONArray = new JSONArray();

		addVersionInfo(mainJSONArray);

		for (int i = 0; i < behavioEditAnonymousList.size(); i++) {
			BehavioAnonymousEditText editTextAnon = behavioEditAnonymousList
					.get(i);
			if (editTextAnon.getJSONArrayTimings().length() != 0) {
				tempJSONArray = new JSONArray();
				tempJSONArray.put(editTextAnon.fieldType);
				tempJSONArray.put(editTextAnon.getFieldName());
				tempJSONArray.put(editTextAnon.getJSONArrayTimings());

				mainJSONArray.put(tempJSONArray);
			}
		}

		for (int i = 0; i < behavioEditList.size(); i++) {
			BehavioEditText editText = behavioEditList.get(i);
			if (editText.getJSONArrayTimings().length() != 0) {
				tempJSONArray = new JSONArray();
				tempJSONArray.put(editText.fieldType);
				tempJSONArray.put(editText.getFieldName());
				tempJSONArray.put(editText.getJSONArrayTimings());

				mainJSONArray.put(tempJSONArray);
			}
		}

		// add static timings
		for (int i = 0; i < behavioCustomJSONArrayList.size(); i++) {
			CustomJSONArray cj = behavioCustomJSONArrayList.get(i);

			tempJSONArray = new JSONArray();
			tempJSONArray.put(cj.getType());
			tempJSONArray.put(cj.getName());
			tempJSONArray.put(cj.getData());

			mainJSONArray.put(tempJSONArray);
		}

		return mainJSONArray.toString();
	}

	/**
	 * Clear timings in all BehavioEditText or {@link BehavioAnonymousEditText} wrappers.
	 * Clearing is not applied to those text fields that are not wrapped by 
	 * {@link BehavioEditText} or {@link BehavioAnonymousEditText}.
	 * 
	 * Multiple calls of {@link #getTimingsAsJSONString()} return the same string
	 * unless {@link #clearAll()} is called.
	 */
	public final static void clearAll() {
		String methodName = "clearAll() ";
		// Custom timings are kept; see clearAllCustom().
		LogBridge.i(TAG, methodName);

		for (int i = 0; i < behavioEditAnonymousList.size(); i++) {
			BehavioAnonymousEditText editTextAnon = behavioEditAnonymousList
					.get(i);
			editTextAnon.clearText();
		}

		for (int i = 0; i < behavioEditList.size(); i++) {
			BehavioEditText editText = behavioEditList.get(i);
			editText.clearText();
		}
	}

	/**
	 * Clear custom timings
	 */
	public final static void clearAllCustom() {
		behavioCustomJSONArrayList.clear();
	}

	/**
	 * Null entries are skipped and plain fields come before anonymous ones; null if none are
	 * registered.
	 */
	private static View getFirstView() {
		View returnView = null;

		for (int i = 0; i < behavioEditList.size(); i++) {
			BehavioEditText editText = behavioEditList.get(i);
			if (editText != null) {
				returnView = editText;
				break;
			}
		}

		if (returnView == null) {
			for (int i = 0; i < behavioEditAnonymousList.size(); i++) {
				BehavioAnonymousEditText editTextAnon = behavioEditAnonymousList
						.get(i);
				if (editTextAnon != null) {
					returnView = editTextAnon;
					break;
				}
			}
		}
		
		return returnView;
	}
	
	/**
	 * Time of the last recorded touch event, used by the text watchers
	 * 
	 * @return
	 */
	protected final static long getLastDown() {
		// -1 means no outside touch was recorded since the last reset or listener removal; the
		// watchers then record only the up time.
		return lastDown;
	}

	/**
	 *
	 * @param lastDown
	 */
	protected final static void setLastDown(long lastDown) {
		BehavioTimings.lastDown = lastDown;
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
				new GestureDetector(activity, new GestureDetector.OnGestureListener() {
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
				// Touches outside the overlay window stamp lastDown, which the watchers use as the
				// key-down time.
				if (action == MotionEvent.ACTION_OUTSIDE) {
					BehavioTimings.setLastDown(System.currentTimeMillis());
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
				String methodName = "onGestureStarted() ";
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay, 
					MotionEvent event) {
				String methodName = "onGestureEnded() ";
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay, 
					MotionEvent event) {
				String methodName = "onGestureCancelled() ";
			}

			@Override
			public void onGesture(GestureOverlayView overlay, 
					MotionEvent event) {
				String methodName = "onGesture() ";
			}
		};
		
		// Also stored in the static overlayView before addViewListener() adds it to the window.
		overlayView = new GestureOverlayView(activity);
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

		String methodName = "isOldRelease() ";
		// True only when the release string starts with 1, 2 or 3.
		String release = Build.VERSION.RELEASE;
		
		if (release.startsWith("1")) {
			isOldRelease = true;
		} else if (release.startsWith("2")) {
			isOldRelease = true;
		} else if (release.startsWith("3")) {
			isOldRelease = true;
		}
		
		return isOldRelease;
	}
}
