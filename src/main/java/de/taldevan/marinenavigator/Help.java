package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

/**
 * Shows the help text (string help_text) in a scrollable text view. Started from the Help menu
 * item of the chart screen, the chart list and the chart set list.
 */
public class Help extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(R.string.help_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		setContentView(scrollView);
	}
}
