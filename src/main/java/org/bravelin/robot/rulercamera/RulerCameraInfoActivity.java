/*
 * Builds the About screen in code alone: one text view holding the app name, a blank line and the
 * about text, at 18 sp with 32 px padding on every side.
 */
package org.bravelin.robot.rulercamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The About screen: the app's name and how to measure. Back returns to FdActivity.
 */
public class RulerCameraInfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);

        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
        text.setTextSize(18);
        text.setPadding(32, 32, 32, 32);

        // The scroll view lets text longer than the screen be read.
        ScrollView layout = new ScrollView(this);
        layout.addView(text);
        setContentView(layout);
    }
}
