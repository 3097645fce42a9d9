/*
 * Shows the opening hours text in one padded TextView that is the activity's whole content.
 */
package de.elnevo.android.mensaplan;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Shows the opening hours of the locations.
 *
 */
public class OHoursActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView hours = new TextView(this);
		// setPadding takes pixels, so the margin shrinks on denser screens.
		hours.setPadding(16, 16, 16, 16);
		hours.setText(R.string.opening_hours);
		setContentView(hours);
	}
}
