/*
 * Drives BehavioBankDroidActivity's buttons and dialogs under Robolectric and checks what reaches
 * the report URL and the BehavioTimings export. Text is typed as key events so the fields record
 * timings. Send opens a result dialog whose WebView loads a URL with an id and URL-encoded JSON
 * data, which data() decodes. The settings dialog changes the URL that Send uses. Each test clears
 * the static current_url before the activity is built and destroys BehavioTimings afterwards,
 * because both outlive a single activity.
 */
package com.landalio.bankdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.landalio.mobilesdk.BehavioTimings;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BehavioBankDroidActivityTest {

    private BehavioBankDroidActivity activity;

    @Before
    public void setUp() {
        // current_url is static and would otherwise carry a value from an earlier test into this
        // one.
        BehavioBankDroidActivity.current_url = "";
        activity = Robolectric.buildActivity(BehavioBankDroidActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BehavioTimings.destroy();
    }

    private void type(int fieldId, String text) {
        View field = activity.findViewById(fieldId);
        // getEvents turns each character into the key events a virtual keyboard sends, and each
        // event goes to the field the way real typing would.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(event);
        }
    }

    private String text(int fieldId) {
        return ((EditText) activity.findViewById(fieldId)).getText().toString();
    }

    /** Presses Send and returns the URL that the result dialog's WebView loads. */
    private String send() {
        activity.findViewById(R.id.buttonSend).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        return shadowOf((WebView) result.findViewById(R.id.webviewResult)).getLastLoadedUrl();
    }

    private static JSONArray data(String url) throws Exception {
        // The data parameter runs from just after its six-character marker to the end of the URL;
        // for ...&data=%5B%5D the decoded text is [].
        return new JSONArray(URLDecoder.decode(url.substring(url.indexOf("&data=") + 6), "UTF-8"));
    }

    private AlertDialog openSettings() {
        activity.findViewById(R.id.buttonCross).performClick();
        // Running the main looper lets work posted by the click finish before the latest alert
        // dialog is read.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sendLoadsTheReportWithTheTimings() throws Exception {
        type(R.id.textViewUsername, "alice");
        type(R.id.textViewPassword, "pw1");

        String url = send();

        assertTrue(url, url.startsWith(BehavioBankDroidActivity.URL + "?id=alice&data="));
        // Entry 0 of the data is the header, entry 1 the username and entry 2 the password; each
        // field's element 2 is itself a JSON string, and its length matches the number of
        // characters typed: 5 for alice and 3 for pw1.
        JSONArray data = data(url);
        assertEquals("text#username", data.getJSONArray(1).getString(1));
        assertEquals(5, new JSONArray(data.getJSONArray(1).getString(2)).length());
        assertEquals("password#password", data.getJSONArray(2).getString(1));
        assertEquals(3, new JSONArray(data.getJSONArray(2).getString(2)).length());
        // A Send also empties both fields.
        assertEquals("", text(R.id.textViewUsername));
        assertEquals("", text(R.id.textViewPassword));
    }

    @Test
    public void showJsonAndBackCloseTheirDialogs() throws Exception {
        type(R.id.textViewUsername, "bob");
        String url = send();
        Dialog result = ShadowDialog.getLatestDialog();

        result.findViewById(R.id.buttonShowJSON).performClick();
        Dialog json = ShadowDialog.getLatestDialog();
        EditText shown = json.findViewById(R.id.editTextShowJSON);
        // Both sides go through JSONArray, so the dialog's layout of the text and any blanks
        // around it do not affect the comparison.
        assertEquals(data(url).toString(), new JSONArray(shown.getText().toString().trim()).toString());
        json.findViewById(R.id.jsonButtonBack).performClick();
        assertFalse(json.isShowing());
        assertTrue(result.isShowing());

        result.findViewById(R.id.buttonBack).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void clearEmptiesTheFieldsAndTheirTimings() throws Exception {
        type(R.id.textViewUsername, "alice");
        type(R.id.textViewPin, "1234");

        activity.findViewById(R.id.buttonClear).performClick();

        assertEquals("", text(R.id.textViewUsername));
        assertEquals("", text(R.id.textViewPin));
        // Once Clear has run, only the header entry is left in the export.
        assertEquals(1, new JSONArray(BehavioTimings.getTimingsAsJSONString()).length());
    }

    @Test
    public void settingsOkSavesAndSelectsTheTypedUrl() throws Exception {
        AlertDialog settings = openSettings();
        Spinner spinner = settings.findViewById(R.id.spinner);
        assertEquals(BehavioBankDroidActivity.URL, spinner.getSelectedItem());

        ((EditText) settings.findViewById(R.id.uriEdit)).setText("http://localhost:8080/report");
        // The positive button saves the typed URL; idling lets the dismissal run.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isShowing());

        assertTrue(send().startsWith("http://localhost:8080/report?id="));
        // Reopening the settings shows the saved URL as the selected item.
        assertEquals("http://localhost:8080/report",
                ((Spinner) openSettings().findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void settingsCloseKeepsTheOldUrl() {
        AlertDialog settings = openSettings();
        ((EditText) settings.findViewById(R.id.uriEdit)).setText("http://localhost:8080/other");
        // The neutral button closes the dialog without taking the typed URL.
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isShowing());

        assertTrue(send().startsWith(BehavioBankDroidActivity.URL + "?id="));
    }

    @Test
    public void sendWithEmptyFieldsLoadsTheHeaderOnly() throws Exception {
        String url = send();
        // With nothing typed, the id is empty and the data holds only the header, whose first
        // element is bi.
        assertTrue(url.startsWith(BehavioBankDroidActivity.URL + "?id=&data="));
        JSONArray data = data(url);
        assertEquals(1, data.length());
        assertEquals("bi", data.getJSONArray(0).getString(0));
    }
}
