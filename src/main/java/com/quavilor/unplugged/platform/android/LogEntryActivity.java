/*
 * Shows the full text of one log message passed in by LogActivity.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LogEntryActivity extends Activity {
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.log_entry);

		TextView v = (TextView)findViewById (R.id.textView);
		// The extra key must match the one LogActivity puts on the intent; if it is missing the
		// view shows no text.
		v.setText (getIntent ().getStringExtra ("com.quavilor.unplugged.message"));
	}

}
