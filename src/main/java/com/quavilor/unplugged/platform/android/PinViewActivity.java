/*
 * A four-digit PIN lock screen driven by two enums. Mode comes from the launching intent and says
 * what the caller wants (verify, change or clear). Phase is the step of the entry process, AUTH to
 * check the stored PIN, then CREATE and VERIFY to take and confirm a new one. Each digit press
 * appends to entry, and when all four boxes are filled the current phase decides the outcome.
 * finishWithPin writes the result into shared preferences and returns RESULT_OK. Back is disabled,
 * so the user leaves only by a correct PIN or the exit button.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PinViewActivity extends Activity {
	static enum Phase {
		AUTH, CREATE, VERIFY
	}

	static enum Mode {
		VERIFY, CHANGE, CLEAR
	}

	public static final String DATA_PIN = "check";
	public static final String DATA_MODE = "mode";

	private SharedPreferences prefs;
	/**
	 * Digits typed so far; its length is the index of the next box to mark.
	 */
	private String entry = "";
	/**
	 * Starts as the stored PIN; in CREATE it is replaced by the first entry so VERIFY can compare
	 * against it.
	 */
	private String check = null;
	private TextView statusView;
	private Phase phase = Phase.AUTH;
	private Mode mode = Mode.VERIFY;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		prefs = getSharedPreferences ("UnpluggedPrefs", MODE_PRIVATE);
		// An empty string means no PIN is set.
		check = prefs.getString ("unp.passcode.lock", "");

		Bundle extras = getIntent ().getExtras ();
		if (null != extras) {
			// A missing or non-Mode extra falls back to VERIFY; with no extras at all the field
			// keeps its VERIFY default.
			mode = (Mode)extras.getSerializable (DATA_MODE);
			if (mode == null)
				mode = Mode.VERIFY;
		}
		// With no stored PIN, VERIFY and CLEAR finish at once without setting a result, while
		// CHANGE skips AUTH and goes straight to CREATE.
		if (check.isEmpty ()) {
			if (!mode.equals (Mode.CHANGE)) {
				finish ();
				return;
			}
			phase = Phase.CREATE;
		}

		//Set up UI
		requestWindowFeature (Window.FEATURE_NO_TITLE); //No titlebar
		getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Fullscreen
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView (R.layout.activity_pin_view);

		statusView = (TextView)findViewById (R.id.statusMessage);
		if (Phase.CREATE == phase)
			statusView.setText (R.string.enter_new_pin);

		final TextView[] boxes = new TextView [] {
			(TextView)findViewById (R.id.pinBox0),
			(TextView)findViewById (R.id.pinBox1),
			(TextView)findViewById (R.id.pinBox2),
			(TextView)findViewById (R.id.pinBox3)
		};

		Button exit = (Button)findViewById (R.id.buttonExit);
		exit.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// In VERIFY mode exit goes to the home screen instead of back into the app; other
				// modes just close.
				if (mode == Mode.VERIFY) {
					Intent startMain = new Intent ();
					startMain.setAction (Intent.ACTION_MAIN);
					startMain.addCategory (Intent.CATEGORY_HOME);
					startActivity (startMain);
					finish ();
				} else {
					finish ();
				}
			}

		});
		if (Mode.VERIFY != mode) {
			exit.setText (R.string.cancel);
		}

		Button delete = (Button)findViewById (R.id.buttonDeleteBack);
		delete.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Shortening entry first makes its new length the index of the box to blank, e.g.
				// "123" becomes "12" and clears box 2.
				if (entry.length () > 0) {
					entry = entry.substring (0, entry.length () - 1);
					boxes [entry.length ()].setText ("");
				}
			}
		});

		View.OnClickListener buttonHandler = new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				Button pressed = (Button)v;
				// Presses beyond four digits are ignored until the boxes are cleared.
				if (entry.length () < boxes.length) {
					entry = entry + pressed.getText ();
					boxes [entry.length () - 1].setText ("*");
					if (entry.length () == boxes.length) {
						// In AUTH this compares with the stored PIN; in VERIFY it compares with
						// the PIN typed during CREATE.
						boolean match = entry.equals (check);
						switch (phase) {

						// Example for CHANGE with stored "1234": typing 1234 moves to CREATE, 5678
						// moves to VERIFY, and 5678 again stores it.
						case AUTH:
							if (!match)
								showError (getString (R.string.pin_did_not_match_try_again));
							else {
								switch (mode) {
								case VERIFY:
									finishWithPin (entry);
									break;
								case CHANGE:
									clearBoxes (boxes);
									showMessage (getString (R.string.enter_new_pin));
									phase = Phase.CREATE;
									break;
								case CLEAR:
									finishWithPin ("");
									break;
								}
								// Leaves the switch after a match, so clearBoxes below runs only
								// on a mismatch; CHANGE clears its own boxes first.
								break;
							}
							clearBoxes (boxes);
							break;

						case VERIFY:
							if (!match)
								showError (getString (R.string.pin_did_not_match_try_again));
							else {
								finishWithPin (entry);
								break;
							}
							clearBoxes (boxes);
							break;

						// Any four digits are accepted here; they become check for the confirming
						// pass.
						case CREATE:
							check = entry;
							phase = Phase.VERIFY;
							clearBoxes (boxes);
							statusView.setText (R.string.re_enter_pin);
							break;

						}
					}
				}
			}
		};

		int [] buttonIds = new int [] {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button0 };
		for (int x=0; x<buttonIds.length; x++) {
			Button button = (Button)findViewById (buttonIds [x]);
			button.setOnClickListener (buttonHandler);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		return true;
	}
	/**
	 * Overridden with an empty body so the back key cannot skip the lock.
	 */
	@Override
	public void onBackPressed () {
		// don't allow back
		return;
	}
	private void clearBoxes (TextView [] boxes) {
		entry = "";
		for (int x=0; x<boxes.length; x++)
			boxes [x].setText ("");
	}
	/**
	 * Storing "" in CLEAR mode removes the PIN, so the next launch in VERIFY mode finishes at
	 * once; commit writes synchronously before the activity ends.
	 */
	private void finishWithPin (String pin) {
		statusView.setText ("");
		SharedPreferences.Editor ed = prefs.edit ();
		ed.putString ("unp.passcode.lock", pin);
		ed.commit ();
		setResult (Activity.RESULT_OK);
		finish ();
	}
	private void showError (String message) {
		statusView.setText (message);
	}
	private void showMessage (String message) {
		statusView.setText (message);
	}

}
