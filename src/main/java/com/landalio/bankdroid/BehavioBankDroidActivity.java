/*
 * Runs a demo screen with username, password, PIN and email fields whose typing timings are
 * gathered by BehavioTimings. The Send button turns those timings into JSON, opens a result dialog
 * and loads a page in its WebView with the username and the JSON as query parameters, then clears
 * the timings. A settings dialog edits a list of target URLs kept in shared preferences. The
 * chosen list position is stored separately, and the chosen URL is held in the static current_url.
 * All setup runs from initActivity, which the base class calls during onCreate.
 */
package com.landalio.bankdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.landalio.mobilesdk.BehavioAbstractActivity;
import com.landalio.mobilesdk.BehavioAnonymousEditText;
import com.landalio.mobilesdk.BehavioEditText;
import com.landalio.mobilesdk.BehavioTimings;
import com.landalio.mobilesdk.LogBridge;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

public class BehavioBankDroidActivity extends BehavioAbstractActivity {

	private static final String TAG = "BehavioBankDroidActivity";

	protected BehavioEditText textViewUsername;
	protected BehavioEditText textViewEmail;
	protected BehavioEditText textViewPin;

	protected BehavioAnonymousEditText textViewPassword;

	protected Dialog resultDialog;
	protected ArrayList<String> spinnerArray;
	protected SharedPreferences allUrlsSettings;
	protected SharedPreferences currentUrlSetting;
	protected ArrayAdapter<String> spinnerArrayAdapter;
	protected int currentSelectedSpinner;

	/**
	 * Default target: initUrls always stores it, and sends fall back to it while current_url is
	 * empty.
	 */
	protected static String URL = "http://demo.example/WebDemo/getReport.jsf";
	/**
	 * Static, so it outlives this activity within the process but is never persisted; only the
	 * list position is saved.
	 */
	protected static String current_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because the base class calls initActivity there, which
		// calls setContentView, and window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected final void initActivity() {
		// Order matters: initUrls reads the preferences opened by initSettings, and the button and
		// field lookups need the content view that setupView sets.
		initSettings();
		initUrls();

		setupView();

		initButtons();
		initTextFields();
	}

	private void initSettings() {
		LogBridge.init(this);
		allUrlsSettings = getSharedPreferences("URLS_6", MODE_PRIVATE);
		currentUrlSetting = getSharedPreferences("currentUrl_3", MODE_PRIVATE);
		// Restores the last saved list position, or 0 when none is stored; initUrls may replace
		// it.
		currentSelectedSpinner = currentUrlSetting.getInt("current_5", 0);
	}

	private void initUrls() {
		// Builds a fresh list on every call, so an adapter built earlier keeps the old list;
		// showSettingsPopUp makes a new adapter each time it opens.
		spinnerArray = new ArrayList<String>();
		// Key and value are the same URL, so storing it again overwrites the same entry instead of
		// adding a duplicate.
		addUrlToSetting(URL, URL);
		Map<String, ?> prefsMap = allUrlsSettings.getAll();
		int counter = 0;
		// Positions follow the iteration order of the map that getAll returns. When no value
		// equals current_url, as in a fresh process where it is empty, the restored position
		// stays.
		for (Entry<String, ?> entry : prefsMap.entrySet()) {
			spinnerArray.add(entry.getValue().toString());
			if (current_url.equals(entry.getValue().toString()))
				currentSelectedSpinner = counter;
			counter++;
		}

	}

	private void addUrlToSetting(String key, String value) {
		Editor editor = allUrlsSettings.edit();
		editor.putString(key, value);
		// commit writes the entry before returning, so the getAll that follows in initUrls sees
		// it.
		editor.commit();
	}

	private void addCurrentUrlSetting(int value) {
		Editor editor = currentUrlSetting.edit();
		editor.putInt("current_5", value);
		editor.commit();
	}

	private void setupView() {
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Sets the custom title layout requested in onCreate, once the content view exists.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		changeTypeFace();
	}

	private void changeTypeFace() {
		ViewGroup godfatherView = (ViewGroup) getWindow().getDecorView();

		// Fix the TypeFace of the Demo
		AndroidUtils.setRobotoFont(this, godfatherView, Typeface.ITALIC);
	}

	private void initButtons() {

		// register send button listener
		final Button buttonSend = (Button) findViewById(R.id.buttonSend);
		// register clear button listener
		Button buttonClear = (Button) findViewById(R.id.buttonClear);

		buttonSend.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The timings are read before they are cleared below, so each send reports only
				// what was typed since the previous send or Clear.
				String timings = BehavioTimings.getTimingsAsJSONString();
				LogBridge.i(TAG, "onClick() timings: " + timings);
				// Only the username text goes out as id; the other fields contribute only through
				// their timings.
				processData(textViewUsername.getText().toString(), timings);

				// Clear after the Send Button pressed
				BehavioTimings.clearAll();
			}
		});

		buttonClear.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Discards the collected timings without touching the text in the fields.
				BehavioTimings.clearAll();
			}
		});
		Button buttonCross = (Button) findViewById(R.id.buttonCross);
		registerForContextMenu(buttonCross);

		buttonCross.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showSettingsPopUp();
			}
		});

	}

	private void notifyAdapter() {
		spinnerArrayAdapter.notifyDataSetChanged();
	}

	private void showSettingsPopUp() {
		// Timing view listening is switched off while the dialog is open, and either dialog button
		// switches it back on.
		BehavioTimings.removeViewListener();

		LayoutInflater inflater = getLayoutInflater();
		final View checkboxLayout = inflater.inflate(R.layout.set_layout, null);

		final Spinner spinner = (Spinner) checkboxLayout.findViewById(R.id.spinner);
		// The new adapter wraps the current spinnerArray, which initUrls replaces with a new list
		// on every rebuild.
		spinnerArrayAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item,
				spinnerArray);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setSelection(currentSelectedSpinner);

		final EditText textUri = (EditText) checkboxLayout.findViewById(R.id.uriEdit);
		// Seeds the edit field with the entry at the restored position.
		textUri.setText((String) spinner.getSelectedItem());

		textUri.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String newString = s.toString();

				final Spinner spinner = (Spinner) checkboxLayout.findViewById(R.id.spinner);
				String selectedItem = (String) spinner.getSelectedItem();
				// Typed text is written straight into the selected list entry, so the spinner
				// shows it live; it stays in memory only until Ok stores it.
				if (selectedItem != newString) {
					spinnerArray.set(spinner.getSelectedItemPosition(), s.toString());
					notifyAdapter();
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Copies the chosen entry into the edit field; this fires onTextChanged, which
				// writes the same text back into that entry.
				textUri.setText((String) arg0.getSelectedItem());

			}

			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		String title = "Settings";
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(checkboxLayout)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String url = textUri.getText().toString();
						// Stores the typed text as its own entry; the preferences still hold the
						// URL it was edited from, unchanged.
						addUrlToSetting(url, url);
						current_url = url;

						// initUrls below replaces this with the index of the saved URL in the
						// rebuilt list, because that URL is now stored and equals current_url.
						currentSelectedSpinner = spinner.getSelectedItemPosition();

						initUrls();
						// Persisted after the rebuild, so the saved position indexes the list in
						// the order initUrls produced.
						addCurrentUrlSetting(currentSelectedSpinner);

						dialog.cancel();
						BehavioTimings.addViewListener();
					}
				})
				.setNeutralButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Reloading from preferences drops any unsaved edits the text
								// watcher made to the list.
								initUrls();
								dialog.cancel();
								BehavioTimings.addViewListener();
							}
						});

		AlertDialog dialogWizard = builder.create();
		dialogWizard.show();

	}

	private void initTextFields() {
		// The casts require the main layout to declare these views with the Behavio field types.
		textViewUsername = (BehavioEditText) findViewById(R.id.textViewUsername);
		textViewPassword = (BehavioAnonymousEditText) findViewById(R.id.textViewPassword);
		textViewPin = (BehavioEditText) findViewById(R.id.textViewPin);
		textViewEmail = (BehavioEditText) findViewById(R.id.textViewEmail);

		// Setting Fields Names for BehavioSDK
		textViewUsername.setFieldName("text#username");
		textViewPassword.setFieldName("password#password");
		textViewPin.setFieldName("text#pin");
		textViewEmail.setFieldName("text#email");
	}

	private void processData(String id, String data) {

		// The dialog has to exist first, because the send step looks up its web view inside it.
		createNewResultDialog(data);

		// display results in web view
		sendAndDisplayResultsInDialog(id, data);

	}

	private void createNewResultDialog(final String data) {
		String methodName = "createNewResultDialog() ";

		// Create new Dialog to display results
		resultDialog = new Dialog(this);
		resultDialog.setContentView(R.layout.result);

		// Make a back button for this newly created dialog
		Button buttonBack = (Button) resultDialog.findViewById(R.id.buttonBack);

		// add listener
		buttonBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				resultDialog.cancel();
				BehavioTimings.produceFocusChange();
			}
		});

		Button buttonShowJSON = (Button) resultDialog.findViewById(R.id.buttonShowJSON);
		LogBridge.i(TAG, methodName + "buttonShowJSON: " + buttonShowJSON);
		// The listener is set only when the result layout contains this button.
		if (null != buttonShowJSON)
			buttonShowJSON.setOnClickListener(new OnClickListener() {
				// The JSON string is captured when the dialog is built, so Show JSON still
				// displays this send's timings after they are cleared.
				private final StringBuffer jsonData = new StringBuffer(data);

				public void onClick(View v) {
					showJSON(jsonData.toString());
				}
			});

	}

	private void sendAndDisplayResultsInDialog(String id, String data) {
		// An empty current_url, as before any Ok in the settings dialog, falls back to the default
		// URL, which then stays set.
		if (current_url.equals(""))
			current_url = URL;

		WebView webviewResult = (WebView) resultDialog.findViewById(R.id.webviewResult);
		webviewResult.setWebChromeClient(new WebChromeClient());
		webviewResult.setWebViewClient(new WebViewClient());
		webviewResult.getSettings().setJavaScriptEnabled(true);

		// Despite the name, the values travel as a GET query string; URLEncoder with the platform
		// default charset turns, for example, the id "a b&c" into "a+b%26c".
		String postData = "id=" + URLEncoder.encode(id) + "&data="
				+ URLEncoder.encode(data);
		webviewResult.loadUrl(current_url + "?" + postData);
		resultDialog.setTitle("Results");
		resultDialog.setCancelable(true);
		resultDialog.show();
	}

	private void showJSON(String json) {
		String methodName = "showJSON() ";
		LogBridge.i(TAG, methodName + "json: " + json);

		if (json != null) {
			// This local dialog shadows the field, so opening the JSON view leaves the result
			// dialog held in the field untouched.
			final Dialog resultDialog = new Dialog(this);
			resultDialog.setContentView(R.layout.json);

			Button buttonBack = (Button) resultDialog.findViewById(R.id.jsonButtonBack);

			// add listener
			buttonBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					resultDialog.cancel();
				}
			});

			EditText editTextShowJSON = (EditText) resultDialog
					.findViewById(R.id.editTextShowJSON);
			// The text starts with a line of spaces, and the JSON is appended after that line
			// break.
			editTextShowJSON.setText("                                                \n");
			editTextShowJSON.setText(editTextShowJSON.getText() + json);

			resultDialog.setTitle("JSON");
			resultDialog.setCancelable(true);
			resultDialog.show();
		}
	}

}
