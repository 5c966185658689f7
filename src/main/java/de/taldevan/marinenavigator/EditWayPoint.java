/*
 * Lets the user edit a waypoint's name, texts, symbol and position, passed in as Intent extras.
 * The edited values go back as extras with RESULT_OK, or RESULT_CANCELED when the position fails
 * to parse or is out of range. Each coordinate is held as unsigned degree, minute and second
 * fields plus a tappable hemisphere label. The radio group switches between decimal degrees,
 * degrees with decimal minutes, and degrees-minutes-seconds, and onCheckedChanged rebuilds the
 * fields from the current decimal value. RangeFieldWatcher instances clamp each field and move
 * focus along a chain. The chosen format and the last toggled hemispheres persist in shared
 * preferences.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class EditWayPoint extends Activity implements OnFocusChangeListener, OnCheckedChangeListener {
	private EditText nameEdit;
	private EditText lonDegrees, lonMinutes, lonSeconds;
	private TextView lonHemi;
	private EditText latDegrees, latMinutes, latSeconds;
	private TextView latHemi;
	private EditText descriptionEdit;
	private EditText commentEdit;
	private EditText labelEdit;
	private View latMinLayout, latSecLayout, lonMinLayout, lonSecLayout;
	private Spinner symbolSpinner;

	/**
	 * Upper limits for the watchers. The latitude and longitude limits sit just above 90 and 180,
	 * so exactly 90 or 180 is kept. The 60.0 limit keeps 60 itself but replaces 60.5.
	 */
	private RangeFieldWatcher latDegreesWatcher = new RangeFieldWatcher(90.0000001);
	private RangeFieldWatcher lonDegreesWatcher = new RangeFieldWatcher(180.0000001);
	private RangeFieldWatcher latMinutesWatcher = new RangeFieldWatcher(60.0);
	private RangeFieldWatcher lonMinutesWatcher = new RangeFieldWatcher(60.0);
	private RangeFieldWatcher latSecondsWatcher = new RangeFieldWatcher(60.0);
	private RangeFieldWatcher lonSecondsWatcher = new RangeFieldWatcher(60.0);

	public void handleCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Text extras are always put in the bundle, but coordinates and symbol are added only when
	 * every coordinate field parses and the range check passes.
	 */
	public void handleOk(View view) {
		Bundle extras = new Bundle();
		extras.putString("Name", nameEdit.getText().toString());
		extras.putString("Description", descriptionEdit.getText().toString());
		extras.putString("Comment", commentEdit.getText().toString());
		extras.putString("Label", labelEdit.getText().toString());
		try {
			// US format expects a dot as decimal separator, matching the text the format switch
			// writes. Hidden minute and second fields hold "0", so they add nothing; an empty
			// field throws ParseException and ends in the catch below.
			NumberFormat format = NumberFormat.getInstance(Locale.US); 
			// Example: "012", "30.000" and "0" give 12 + 30/60 + 0/3600 = 12.5.
			double lonDec = format.parse(lonDegrees.getText().toString()).doubleValue();
			lonDec += format.parse(lonMinutes.getText().toString()).doubleValue()/60.0;
			lonDec += format.parse(lonSeconds.getText().toString()).doubleValue()/3600.0;
			double latDec = format.parse(latDegrees.getText().toString()).doubleValue();
			latDec += format.parse(latMinutes.getText().toString()).doubleValue()/60.0;
			latDec += format.parse(latSeconds.getText().toString()).doubleValue()/3600.0;
			// The fields carry only magnitudes, so the range check runs before the hemisphere sign
			// is applied.
			if (!(latDec <= 90.0 && lonDec <= 180.0)) {
				setResult(Activity.RESULT_CANCELED);
			} else {
				// South and west become negative, so 12.5 with W shown yields -12.5.
				if (latHemi.getText().toString().contains("S")) {
					latDec = -latDec;
				}
				if (lonHemi.getText().toString().contains("W")) {
					lonDec = -lonDec;
				}
				extras.putDouble("Longitude", lonDec);
				extras.putDouble("Latitude", latDec);
				int pos = symbolSpinner.getSelectedItemPosition();
				// With no spinner selection the Symbol extra is left out.
				if (pos != Spinner.INVALID_POSITION) {
					extras.putString("Symbol", symbolSpinner.getAdapter().getItem(pos).toString());
				}
				Intent intent = new Intent();
				intent.putExtras(extras);
				setResult(Activity.RESULT_OK, intent);
			}
		} catch (ParseException e) {
			setResult(Activity.RESULT_CANCELED);
		}
		
		// The activity closes on every path, the cancelled ones included.
		finish();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the fields as laid out in the previous format. If any part of a coordinate fails
		// to parse, that coordinate stays 0.0, since the assignment only happens when the whole
		// sum succeeds.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		double lonDec = 0.0;
		try {
			lonDec = format.parse(lonDegrees.getText().toString()).doubleValue()
					+ format.parse(lonMinutes.getText().toString()).doubleValue()/60.0
					+ format.parse(lonSeconds.getText().toString()).doubleValue()/3600.0;
		} catch (ParseException e) {}
		double latDec = 0.0;

		try {
			latDec = format.parse(latDegrees.getText().toString()).doubleValue()
					+ format.parse(latMinutes.getText().toString()).doubleValue()/60.0
					+ format.parse(latSeconds.getText().toString()).doubleValue()/3600.0;
		} catch (ParseException e) {}
		
		// Each case sets the focus chain, lat degrees to lat minutes to lat seconds to lon degrees
		// and on to the description, skipping hidden fields. It also sets the text length at which
		// each field hands focus on, then rewrites the fields.
		switch (checkedId) {
		case R.id.format_dmm: {
			lonDegreesWatcher.configureNext(3, lonMinutes);
			latDegreesWatcher.configureNext(2, latMinutes);
			lonMinutesWatcher.configureNext(6, descriptionEdit);
			latMinutesWatcher.configureNext(6, lonDegrees);
	    	LayoutParams degreesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 40f);
	    	LayoutParams minutesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 60f);
	    	
    		lonDegrees.setLayoutParams(degreesParams);
    		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	// Example: 12.5 gives degrees "012" and minutes 0.5*60 = "30.000". Seconds are hidden
	    	// and set to "0" so handleOk adds nothing for them.
	    	Double lonDeg = Math.floor(lonDec);
    		lonDegrees.setText(String.format(Locale.US, "%03.0f", lonDeg));
    		lonMinutes.setLayoutParams(minutesParams);
    		lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		lonMinutes.setVisibility(View.VISIBLE);
    		lonMinutes.setText(String.format(Locale.US, "%02.3f", (lonDec-lonDeg)*60.0));
    		lonMinLayout.setVisibility(View.VISIBLE);
    		lonSeconds.setVisibility(View.GONE);
    		lonSeconds.setText("0");
    		lonSecLayout.setVisibility(View.GONE);

    		Double latDeg = Math.floor(latDec);
    		latDegrees.setLayoutParams(degreesParams);
    		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
    		latDegrees.setText(String.format(Locale.US, "%02.0f", latDeg));
    		latMinutes.setLayoutParams(minutesParams);
    		latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		latMinutes.setVisibility(View.VISIBLE);
    		latMinutes.setText(String.format(Locale.US, "%02.3f", (latDec-latDeg)*60.0));
    		latMinLayout.setVisibility(View.VISIBLE);
    		latSeconds.setVisibility(View.GONE);
    		latSeconds.setText("0");
    		latSecLayout.setVisibility(View.GONE);
    		
			break;
		}
		case R.id.format_dms: {
			lonDegreesWatcher.configureNext(3, lonMinutes);
			latDegreesWatcher.configureNext(2, latMinutes);
			lonMinutesWatcher.configureNext(2, lonSeconds);
			latMinutesWatcher.configureNext(2, latSeconds);
			lonSecondsWatcher.configureNext(2, descriptionEdit);
			latSecondsWatcher.configureNext(2, lonDegrees);
	    	LayoutParams degreesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 60f);
	    	LayoutParams minutesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 50f);
	    	LayoutParams secondsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 50f);
    		lonDegrees.setLayoutParams(degreesParams);
    		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	Double lonDeg = Math.floor(lonDec);
    		lonDegrees.setText(String.format(Locale.US, "%03.0f", lonDeg));
    		lonMinutes.setLayoutParams(minutesParams);
    		lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
    		// Minutes are floored but seconds are rounded by the format. Example: 12.5125 gives 12
    		// degrees, floor(0.5125*60 = 30.75) = 30 minutes and (0.5125 - 0.5)*3600 = 45 seconds.
    		Double lonMin = Math.floor((lonDec-lonDeg)*60.0);
    		lonMinutes.setVisibility(View.VISIBLE);
    		lonMinutes.setText(String.format(Locale.US, "%02.0f", lonMin));
    		lonMinLayout.setVisibility(View.VISIBLE);
    		lonSeconds.setLayoutParams(secondsParams);
    		lonSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
    		lonSeconds.setVisibility(View.VISIBLE);
    		lonSeconds.setText(String.format(Locale.US, "%02.0f", (lonDec-lonDeg-lonMin/60)*3600));
    		lonSecLayout.setVisibility(View.VISIBLE);

    		latDegrees.setLayoutParams(degreesParams);
    		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
    		Double latDeg = Math.floor(latDec);
    		latDegrees.setText(String.format(Locale.US, "%02.0f", latDeg));
    		latMinutes.setLayoutParams(minutesParams);
    		latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
      		Double latMin = Math.floor((latDec-latDeg)*60.0);
    		latMinutes.setVisibility(View.VISIBLE);
    		latMinutes.setText(String.format(Locale.US, "%02.0f", latMin));
    		latMinLayout.setVisibility(View.VISIBLE);
    		latSeconds.setLayoutParams(secondsParams);
    		latSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
    		latSeconds.setVisibility(View.VISIBLE);
    		latSeconds.setText(String.format(Locale.US, "%02.0f", (latDec-latDeg-latMin/60)*3600));
    		latSecLayout.setVisibility(View.VISIBLE);

    		break;
		}
		case R.id.format_ddd:
			// Lengths 9 and 8 match, for example, 112.5 and 12.5 written with five decimals
			// ("112.50000", "12.50000"), so focus moves once a full value is typed.
			lonDegreesWatcher.configureNext(9, descriptionEdit);
			latDegreesWatcher.configureNext(8, lonDegrees);
	    	LayoutParams degreesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 40f);
    		lonDegrees.setLayoutParams(degreesParams);
    		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		lonDegrees.setText(String.format(Locale.US, "%03.5f", lonDec));
    		lonMinutes.setVisibility(View.GONE);
    		lonMinutes.setText("0");
    		lonMinLayout.setVisibility(View.GONE);
    		lonSeconds.setVisibility(View.GONE);
    		lonSeconds.setText("0");
    		lonSecLayout.setVisibility(View.GONE);
    		
    		latDegrees.setLayoutParams(degreesParams);
    		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		latDegrees.setText(String.format(Locale.US, "%02.5f", latDec));
    		latMinutes.setVisibility(View.GONE);
    		latMinutes.setText("0");
    		latMinLayout.setVisibility(View.GONE);
    		latSeconds.setVisibility(View.GONE);
    		latSeconds.setText("0");
    		latSecLayout.setVisibility(View.GONE);
    		
			break;
		}

		// The radio button id itself is stored, and onCreate checks it again on the next opening.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("wpt_coordinate_format", checkedId);
		edit.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		NavigatorUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("Edit Way Point");
		
		setContentView(R.layout.edit_waypoint);
		
		nameEdit = (EditText) findViewById(R.id.name);
		lonDegrees = (EditText) findViewById(R.id.lon_degrees);
		// Every coordinate field gets its own watcher for clamping and focus moves, and this
		// activity as focus listener for select-all.
		lonDegrees.addTextChangedListener(lonDegreesWatcher);
		lonDegrees.setOnFocusChangeListener(this);
		lonMinutes = (EditText) findViewById(R.id.lon_minutes);
		lonMinutes.addTextChangedListener(lonMinutesWatcher);
		lonMinutes.setOnFocusChangeListener(this);
		lonMinLayout = findViewById(R.id.lon_min);
		lonSeconds = (EditText) findViewById(R.id.lon_seconds);
		lonSeconds.addTextChangedListener(lonSecondsWatcher);
		lonSeconds.setOnFocusChangeListener(this);
		lonSecLayout = findViewById(R.id.lon_sec);
		lonHemi = (TextView) findViewById(R.id.lon_hemi);
		latDegrees = (EditText) findViewById(R.id.lat_degrees);
		latDegrees.addTextChangedListener(latDegreesWatcher);
		latDegrees.setOnFocusChangeListener(this);
		latMinutes = (EditText) findViewById(R.id.lat_minutes);
		latMinutes.addTextChangedListener(latMinutesWatcher);
		latMinutes.setOnFocusChangeListener(this);
		latMinLayout = findViewById(R.id.lat_min);
		latSeconds = (EditText) findViewById(R.id.lat_seconds);
		latSeconds.addTextChangedListener(latSecondsWatcher);
		latSeconds.setOnFocusChangeListener(this);
		latSecLayout = findViewById(R.id.lat_sec);
		latHemi = (TextView) findViewById(R.id.lat_hemi);
		descriptionEdit = (EditText) findViewById(R.id.description);
		commentEdit = (EditText) findViewById(R.id.comment);
		labelEdit = (EditText) findViewById(R.id.label);
		symbolSpinner = (Spinner) findViewById(R.id.symbol);
		
		// The names are copied into a list so the selected symbol can be searched for below.
		ArrayList<String> symbolNames = new ArrayList<String>(WaypointSymbols.getInstance().getNames());
		ArrayAdapter<Object> adapter = new IconTextAdapter<Object>(this, 
        		android.R.layout.simple_spinner_item, symbolNames.toArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		symbolSpinner.setAdapter(adapter);
		
		Intent intent = getIntent();
		String name = intent.getStringExtra("Name");
		if (name != null) {
			nameEdit.setText(name);
		}
		
		String description = intent.getStringExtra("Description");
		if (description != null) {
			descriptionEdit.setText(description);
		}

		String comment = intent.getStringExtra("Comment");
		if (comment != null) {
			commentEdit.setText(comment);
		}

		String label = intent.getStringExtra("Label");
		if (label != null) {
			labelEdit.setText(label);
		}

		String symbolName = intent.getStringExtra("Symbol");
		// A missing or unknown symbol falls back to "Cross Hairs". If no list entry matches, the
		// spinner keeps its default selection.
		if (symbolName == null || !WaypointSymbols.getInstance().containsName(symbolName)) {
			symbolName = "Cross Hairs";
		}
		for (String symbol : symbolNames) {
			if (symbol.equals(symbolName)) {
				symbolSpinner.setSelection(adapter.getPosition(symbol));
				break;
			}
		}

		// Missing extras read as 0.0, handled the same as a position exactly on the equator or
		// prime meridian.
		Double lon = intent.getDoubleExtra("Longitude", 0.0);
		Double lat = intent.getDoubleExtra("Latitude", 0.0);
		
		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Fields start in decimal-degree form with the magnitude only; the sign is shown by the
		// hemisphere label.
		lonDegrees.setText(String.format(Locale.US, "%03.5f", Math.abs(lon)));
		lonMinutes.setText("0");
		lonSeconds.setText("0");
		// A value of exactly 0 has no hemisphere of its own, so the one last toggled by the user
		// is taken from preferences, defaulting to E.
		if (lon == 0.0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			lonHemi.setText(prefs.getString("wpt_coordinate_lon_hemi", "E"));
		} else {
			lonHemi.setText(lon > 0.0 ? "E" : "W");
		}
		
		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		latDegrees.setText(String.format(Locale.US, "%02.5f", Math.abs(lat)));
		latMinutes.setText("0");
		latSeconds.setText("0");
		if (lat == 0.0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			latHemi.setText(prefs.getString("wpt_coordinate_lat_hemi", "N"));
		} else {
			latHemi.setText(lat > 0.0 ? "N" : "S");
		}

		// The listener is registered before check, so checking the stored format can run
		// onCheckedChanged and convert the decimal-degree text. With nothing stored, decimal
		// degrees is used.
		RadioGroup formatGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		formatGroup.setOnCheckedChangeListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int coordinateFormat = prefs.getInt("wpt_coordinate_format", R.id.format_ddd);
		formatGroup.check(coordinateFormat);
		
		labelEdit.requestFocus();

	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		((EditText) v).selectAll();
	}
	
	/**
	 * Click handler shared by both hemisphere labels. It flips the tapped label and saves it, so
	 * later waypoints at 0 start with that hemisphere.
	 */
	public void toggleValue(View view) {
		if (view == latHemi) {
			if (latHemi.getText().toString().equals("N")) {
				latHemi.setText("S");
			} else {
				latHemi.setText("N");
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("wpt_coordinate_lat_hemi", latHemi.getText().toString());
			edit.commit();
		}
		if (view == lonHemi) {
			if (lonHemi.getText().toString().equals("E")) {
				lonHemi.setText("W");
			} else {
				lonHemi.setText("E");
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("wpt_coordinate_lon_hemi", lonHemi.getText().toString());
			edit.commit();
		}
	}
	
	// Clamps the field to its maximum value and moves focus on once the field reaches its length.
	private class RangeFieldWatcher implements TextWatcher {
		/**
		 * maxValue is fixed per field. maxLength and nextField are set by configureNext on each
		 * format change; until then nextField is null and focus never moves.
		 */
		private double maxValue;
		private View nextField;
		private int maxLength;
		
		public RangeFieldWatcher(double max) {
			maxValue = max;
		}
		
		public void configureNext(int length, View nextView) {
			maxLength = length;
			nextField = nextView;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {
				double val = Double.parseDouble(s.toString());
				// Text above the limit becomes floor(maxValue) - 1: 95 in latitude degrees becomes
				// 89, 61 minutes becomes 59. The replace triggers this method again, where the
				// value is now in range. Empty or non-numeric text skips the clamp.
				if (val > maxValue) {
					NumberFormat format = NumberFormat.getInstance(Locale.US);
					s.replace(0, s.length(), format.format(Math.floor(maxValue)-1.0));
				}
			} catch (NumberFormatException e) {}
			// Focus moves only when the length equals maxLength exactly.
			if (s.length() == maxLength && nextField != null) {
				nextField.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
