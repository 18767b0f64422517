/*
 * Shows the text passed in the page-source intent extra in a scrollable TextView, with a fixed
 * fallback message when that extra is absent.
 */
package com.quavilor.unplugged.platform.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class ViewPageSource extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_page_source);
        
        TextView textView = (TextView)findViewById(R.id.textView);
        // Lets long source text scroll inside the TextView itself.
        textView.setMovementMethod(new ScrollingMovementMethod());
        
        Bundle extras = getIntent().getExtras();
        
        String text = extras.getString("page-source");
        // A missing page-source key yields null and shows the fallback text.
        if( null == text ) {
            text = "no identifiable source";
        }
        
        textView.setText(text);
        
    }
}
