/*
 * Shows the preference's current text as its summary, set when the stored value is first loaded
 * and refreshed when the edit dialog closes with a confirmed entry.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EnhancedEditTextPreference extends EditTextPreference {

	public EnhancedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public EnhancedEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog keeps the old text, so the summary stays as it was.
		if (positiveResult) {
			setSummary(getText());
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		setSummary(getText());
	}

	
	
}
