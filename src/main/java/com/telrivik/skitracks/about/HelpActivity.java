/*
 * Builds its whole layout in code: a single TextView holding the help string becomes the content
 * view, with no layout resource and no scrolling container.
 */
package com.telrivik.skitracks.about;

import android.os.Bundle;
import android.widget.TextView;

import com.telrivik.skitracks.R;
import com.telrivik.skitracks.TrackingActivity;

/**
 * Help screen opened from About: a short text on how to use the app.
 */
public class HelpActivity extends TrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView helpText = new TextView(this);
        helpText.setText(R.string.help_text);
        setContentView(helpText);
    }
}
