/*
 * Runs BehavioTimings against TypingActivity, a BehavioAbstractActivity holding a BehavioEditText
 * and a BehavioAnonymousEditText, and checks what the JSON export records. Tests send key events
 * straight to the fields, reach the overlay window that sits beside the activity's own window
 * through the shadow window manager, and move the focus to see the overlay follow it. Other tests
 * cover custom entries, version names in the header, clearing, a refused overlay and the cut, copy
 * and paste listener. Timings and header variables are held in static state, so tearDown resets
 * both after every test.
 */
package com.landalio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BehavioTimingsTest {

    /** A small screen of the kind the SDK is made for. */
    public static class TypingActivity extends BehavioAbstractActivity {
        BehavioEditText user;
        BehavioAnonymousEditText password;

        @Override
        protected void initActivity() {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            user = new BehavioEditText(this);
            user.setFieldName("user");
            password = new BehavioAnonymousEditText(this);
            password.setFieldName("pass");
            layout.addView(user);
            layout.addView(password);
            setContentView(layout);
        }
    }

    @After
    public void tearDown() {
        // Together, destroy() and clearCustomHeaderVariables() reset the static state, so nothing
        // typed or added in one test shows up in the next.
        BehavioTimings.destroy();
        BehavioTimings.clearCustomHeaderVariables();
    }

    private static void type(View field, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each key code is sent as a bare down and up pair straight to the field, with no
            // touch beforehand.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private static JSONArray export() throws Exception {
        return new JSONArray(BehavioTimings.getTimingsAsJSONString());
    }

    private static List<String> entryTypes(JSONArray export) throws Exception {
        List<String> types = new ArrayList<String>();
        // Starts at 1 to skip the header, and collects the first element of each entry, which is
        // its type string.
        for (int i = 1; i < export.length(); i++) {
            types.add(export.getJSONArray(i).getString(0));
        }
        return types;
    }

    @Test
    public void typedKeysShowUpInTheExport() throws Exception {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        type(activity.user, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B);
        type(activity.password, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Y);

        JSONArray export = export();
        JSONArray header = export.getJSONArray(0);
        assertEquals("bi", header.getString(0));
        assertEquals("android", header.getString(1));
        assertEquals(Build.MODEL, header.getJSONObject(2).getString("model"));
        assertEquals("1.9.6.0", header.getJSONObject(2).getString("version"));
        assertTrue(header.getJSONObject(2).has("useragent"));
        assertNotNull(header.getJSONObject(3));

        assertEquals("[f, fa, w]", entryTypes(export).toString());
        JSONArray user = export.getJSONArray(1);
        assertEquals("user", user.getString(1));
        JSONArray userTimings = new JSONArray(user.getString(2));
        assertEquals(2, userTimings.length());
        // The entry holds the character 97, not the key code 29 of KEYCODE_A; with no touch on the
        // overlay each key gives one entry, so two keys give two entries.
        assertEquals('a', userTimings.getJSONArray(0).getInt(1));
        assertEquals('b', userTimings.getJSONArray(1).getInt(1));

        JSONArray password = export.getJSONArray(2);
        assertEquals("pass", password.getString(1));
        JSONArray passwordTimings = new JSONArray(password.getString(2));
        // The anonymous field writes 0 where the user field writes the character.
        assertEquals(0, passwordTimings.getJSONArray(0).getInt(1));
        assertEquals(0, passwordTimings.getJSONArray(1).getInt(1));

        JSONArray page = export.getJSONArray(3);
        // The page entry lists the field names in layout order and names the page after the
        // activity class until setPageName replaces that name.
        assertEquals("[\"user\",\"pass\"]", page.getJSONArray(1).toString());
        assertEquals("TypingActivity", page.getString(2));

        BehavioTimings.setPageName("login", activity);
        assertEquals("login", export().getJSONArray(3).getString(2));
    }

    /** The overlay: the window that is not the activity's own. */
    private static View overlay(TypingActivity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(WindowManager.class));
        // The shadow window manager lists every view added to it; the loop returns the first one
        // found, and AssertionError is thrown when the decor view is the only one.
        for (View view : windowManager.getViews()) {
            if (view != activity.getWindow().getDecorView()) {
                return view;
            }
        }
        throw new AssertionError("no overlay");
    }

    private static void touchOutside(TypingActivity activity) {
        long now = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE at 5,5 is the event a window gets for a touch beyond its bounds; here it
        // is sent straight to the overlay.
        overlay(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 5, 5, 0));
    }

    /** Types a key in the user field: its timings. */
    private static JSONArray typeInUser(TypingActivity activity) throws Exception {
        type(activity.user, KeyEvent.KEYCODE_A);
        // Entry 1 is the user field, and its element 2 is a JSON string that is parsed again into
        // the timing list.
        return new JSONArray(export().getJSONArray(1).getString(2));
    }

    @Test
    public void touchOutsideTheOverlaySetsTheKeyDownTime() throws Exception {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        // The user field takes focus so the overlay lies over it, as the forward-focus test checks
        // for the next field.
        activity.user.requestFocus();

        long before = System.currentTimeMillis();
        touchOutside(activity);
        // The last touch time is on the wall clock, so it is compared with
        // System.currentTimeMillis taken before the touch.
        assertTrue(BehavioTimings.getLastTouchTime() >= before);

        JSONArray timings = typeInUser(activity);
        // After the touch, one key gives two entries, 0 for its down and 1 for its up, whereas in
        // typedKeysShowUpInTheExport each key gives one entry.
        assertEquals("down and up", 2, timings.length());
        assertEquals(0, timings.getJSONArray(0).getInt(0));
        assertEquals(1, timings.getJSONArray(1).getInt(0));
    }

    @Test
    public void resumeBringsTheOverlayBack() throws Exception {
        ActivityController<TypingActivity> controller = Robolectric.buildActivity(TypingActivity.class).setup();
        controller.get().user.requestFocus();
        // After the pause and resume, an overlay must be present again for touchOutside to reach,
        // and the touch must still give a down entry.
        controller.pause().resume();

        touchOutside(controller.get());
        assertEquals("down and up", 2, typeInUser(controller.get()).length());
    }

    @Test
    public void aForwardFocusMovePutsTheOverlayOverTheNextField() {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        activity.user.requestFocus();
        final List<String> changes = new ArrayList<String>();
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                changes.add(((BehavioAbstractEditText) v).getFieldName() + (hasFocus ? "+" : "-"));
            }
        };
        activity.user.setOnFocusChangeListener(listener);
        activity.password.setOnFocusChangeListener(listener);

        // The forward request on the second field makes user lose focus before pass gains it, in
        // that order.
        activity.password.requestFocus(View.FOCUS_FORWARD);

        assertEquals("[user-, pass+]", changes.toString());
        int[] location = new int[2];
        activity.password.getLocationOnScreen(location);
        WindowManager.LayoutParams overlay = (WindowManager.LayoutParams) overlay(activity).getLayoutParams();
        // The overlay has moved to the new field: its y is the field's top on screen and its
        // height is the field's height.
        assertEquals(location[1], overlay.y);
        assertEquals(activity.password.getHeight(), overlay.height);
    }

    @Test
    public void produceFocusChangeEndsOnAFocusChainThatLoopsBack() {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        final int[] searches = new int[1];
        EditText next = new EditText(activity) {
            @Override
            public View focusSearch(int direction) {
                // More than 100 searches means the search keeps going round between user and next.
                if (++searches[0] > 100) {
                    throw new AssertionError("the focus search went round the loop");
                }
                return super.focusSearch(direction);
            }
        };
        ((ViewGroup) activity.user.getParent()).addView(next);
        activity.user.setId(View.generateViewId());
        next.setId(View.generateViewId());
        activity.user.setNextFocusDownId(next.getId());
        // next points back to user, so the down-focus chain is a loop of two fields.
        next.setNextFocusDownId(activity.user.getId());
        activity.user.requestFocus();
        final List<String> changes = new ArrayList<String>();
        next.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                changes.add(hasFocus ? "+" : "-");
            }
        });

        BehavioTimings.produceFocusChange();

        // produceFocusChange gives focus to next once and takes it back, so user ends up focused,
        // and it stops instead of following the loop.
        assertEquals("[+, -]", changes.toString());
        assertTrue(activity.user.isFocused());
    }

    @Test
    public void onAnOldReleaseTheForwardFocusMoveWaitsOffTheUiThread() throws Exception {
        String release = Build.VERSION.RELEASE;
        // The release is read from Build.VERSION.RELEASE, so writing it by reflection sends the
        // code down its old-release path; the finally block puts the real value back for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "2.3.3");
        try {
            TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
            activity.password.requestFocus();
            activity.user.requestFocus(View.FOCUS_FORWARD);
            final List<String> changes = new ArrayList<String>();
            activity.user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    changes.add(hasFocus ? "+" : "-");
                }
            });

            // The field moves the focus away and back after a wait.
            long longestIdle = 0;
            // For up to 5 seconds the main looper is idled and the test then sleeps 10 ms, until
            // both focus changes have arrived; longestIdle keeps the longest single idle() call.
            for (long end = System.currentTimeMillis() + 5000; changes.size() < 2 && System.currentTimeMillis() < end; ) {
                long start = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idle();
                longestIdle = Math.max(longestIdle, System.currentTimeMillis() - start);
                Thread.sleep(10);
            }
            assertEquals("[-, +]", changes.toString());
            // A wait run on the UI thread would show as one long idle, so every idle must stay
            // under 500 ms.
            assertTrue("the UI thread was held for " + longestIdle + " ms", longestIdle < 500);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
    }

    @Test
    public void aRefusedOverlayOnAContextThatIsNoActivityIsNoCrash() {
        // The proxy stands in for a window manager that throws SecurityException on addView and
        // returns null for every other call.
        final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WindowManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("addView")) {
                            throw new SecurityException("no overlay permission");
                        }
                        return null;
                    }
                });
        Context service = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                // Only the window service is swapped; all other services come from the
                // application.
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };
        BehavioTimings.beginMonitoring(service);

        // This attempt to add the overlay meets the refusal; the test passes if no exception
        // escapes and the context set by beginMonitoring is kept.
        BehavioTimings.addViewListener2(0, 0, 10, 10, null);

        assertEquals(service, BehavioTimings.getCurrentContext());
    }

    @Test
    public void customTimingsAreWrittenOnce() throws Exception {
        BehavioTimings.beginMonitoring(RuntimeEnvironment.getApplication());
        BehavioTimings.addCustomJSONArrayTiming("clicks", "c", new JSONArray("[1,2]"));
        // Before any activity exists, the export holds only the custom entry of type c.
        assertEquals("[c]", entryTypes(export()).toString());

        TypingActivity first = Robolectric.buildActivity(TypingActivity.class).setup().get();
        Robolectric.buildActivity(TypingActivity.class).setup();
        type(first.user, KeyEvent.KEYCODE_A);
        // Monitoring returns to the first activity after a second one was set up, and the custom
        // entry still appears exactly once, between the field entry and the page entry.
        BehavioTimings.beginMonitoring(first);
        assertEquals("[f, c, w]", entryTypes(export()).toString());
    }

    @Test
    public void versionObjectTakesOnlyNewNames() throws Exception {
        BehavioTimings.beginMonitoring(RuntimeEnvironment.getApplication());
        BehavioTimings.addToVersionObject("app", "bank");
        BehavioTimings.addToVersionObject("build", 7);
        // Added names land in the header's version object, element 2, with their value types kept,
        // as getInt on 7 shows.
        assertEquals("bank", export().getJSONArray(0).getJSONObject(2).getString("app"));
        assertEquals(7, export().getJSONArray(0).getJSONObject(2).getInt("build"));
        // Names the SDK writes itself are refused with IllegalArgumentException.
        for (String name : new String[]{"model", "version", "useragent"}) {
            try {
                BehavioTimings.addToVersionObject(name, "x");
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void clearAllEmptiesFieldsAndTimings() throws Exception {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        type(activity.user, KeyEvent.KEYCODE_A);
        type(activity.password, KeyEvent.KEYCODE_B);

        BehavioTimings.clearAll();

        // clearAll empties the text, drops the stored field value and leaves only the header in
        // the export.
        assertEquals("", activity.user.getText().toString());
        assertEquals("", activity.password.getText().toString());
        assertNull(activity.user.getFieldValue());
        assertEquals(1, export().length());
    }

    @Test
    public void cutCopyPasteReachTheListener() {
        TypingActivity activity = Robolectric.buildActivity(TypingActivity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        activity.user.setOnCutCopyPasteListener(new OnCutCopyPasteListener() {
            public void onCut() { calls.append("cut "); }
            public void onCopy() { calls.append("copy "); }
            public void onPaste() { calls.append("paste "); }
        });
        activity.user.setText("secret");
        activity.user.selectAll();
        // Copy, cut and paste go through the context-menu handler in that order; cut empties the
        // selected text and paste puts it back, so the text ends as it started.
        activity.user.onTextContextMenuItem(android.R.id.copy);
        activity.user.onTextContextMenuItem(android.R.id.cut);
        activity.user.onTextContextMenuItem(android.R.id.paste);
        assertEquals("copy cut paste ", calls.toString());
        assertEquals("secret", activity.user.getText().toString());
    }
}
