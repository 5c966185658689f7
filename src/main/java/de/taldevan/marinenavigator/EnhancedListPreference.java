/*
 * Shows the display entry of the selected value as the summary, set when the value is first loaded
 * and refreshed whenever the choice dialog is confirmed.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class EnhancedListPreference extends ListPreference {

	public EnhancedListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// getEntry gives the label text for the selected value, not the stored value itself.
			setSummary(getEntry());
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		setSummary(getEntry());
	}
	
	
}
