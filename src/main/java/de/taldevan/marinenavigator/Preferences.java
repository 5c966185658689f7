/*
 * Settings screen built from R.xml.preferences that shows only the fields relevant to the chosen
 * logging mode, AIS protocol and Android version, and limits numeric input with RangeInputFilter.
 * onCreate caches the preference objects, attaches filters and does the first show/hide pass. The
 * change listener is registered in onResume and removed in onPause, so onSharedPreferenceChanged
 * runs only while this screen is in front. It restores defaults for fields left empty, checks the
 * port and address before starting the AIS service, and switches AIS off when connection settings
 * change. It also updates the main activity obtained through MarineNavigator.getAppContext().
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2serial.R;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Cast to CheckBoxPreference wherever AIS has to be switched off from code.
	 */
	private android.preference.Preference aisSwitch;

	/**
	 * Kept as fields so the update methods can remove and re-add them; once removed from their
	 * category, findPreference can no longer reach them.
	 */
	private android.preference.Preference loggingModePref;
	private EnhancedEditTextPreference maxTurnPref;
	private EnhancedEditTextPreference maxXtePref;
	private EnhancedEditTextPreference maxTimePref;
	private EnhancedEditTextPreference maxDistancePref;

	private EnhancedEditTextPreference cruisingSpeedPref;

	private EnhancedEditTextPreference udpPortPref;
	private EnhancedEditTextPreference tcpServerAddressPref;
	private EnhancedEditTextPreference tcpServerPortPref;

	private EnhancedEditTextPreference collisionRangePref;
	private EnhancedEditTextPreference safePassingPref;
	private EnhancedEditTextPreference safeApproachPref;
	private EnhancedEditTextPreference ownMmsiPref;

	private android.preference.Preference alertNotificationPref;
	private android.preference.Preference alertOnOffPref;
	
	
	// accepts only integer input within [minValue, maxValue]
	private class RangeInputFilter implements InputFilter {
		
		private int minValue;
		private int maxValue;
		
		/**
		 * Only the lower bound is enforced; the upper bound is Integer.MAX_VALUE.
		 */
		RangeInputFilter(int minValue) {
			this(minValue, Integer.MAX_VALUE);
		}
		
		RangeInputFilter(int minValue, int maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		}
		
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend
								  ) {
			
			// Builds the text as it would read after this edit: dest before dstart, the inserted
			// slice of source, then dest after dend. For example, typing "3" at the end of "655"
			// gives "6553".
			String afterInput = dest.toString().substring(0, dstart) +
					        	source.toString().substring(start, end) +
					        	dest.toString().substring(dend);
			
			// An empty field is allowed so it can be cleared, and a lone minus sign where negatives are
			// allowed so one can be typed; onSharedPreferenceChanged then writes the default back.
			if (afterInput.isEmpty() || (minValue < 0 && afterInput.equals("-"))) return null;
			
			try {
				int input = Integer.parseInt(afterInput);
				
				// Returning null keeps the edit; with bounds [0, 65535], "65536" fails this test
				// and the keystroke is dropped.
				if (input >= minValue && input <= maxValue) return null;
			}
			catch (NumberFormatException e) {
				// The toast appears only when the text does not parse, such as letters, a stray
				// "-" where negatives are not allowed, or digits beyond int range; in-range
				// failures are dropped silently.
				Toast.makeText(MarineNavigator.getAppContext(),
						       "invalid input - ignored",
						       Toast.LENGTH_LONG
						      ).show();
			}
			
			// An empty replacement discards the inserted text, so the field keeps its previous
			// content.
			return "";
		}
	}
	
	
	/**
	 * Removes both alert entries and adds one back. The on/off toggle appears below Android O, and
	 * from O on the link to the system notification-channel settings appears instead.
	 */
	private void updateAlertPrefs() {
		
		final PreferenceCategory category = (PreferenceCategory) findPreference("ais");
		
		category.removePreference(alertNotificationPref);
		category.removePreference(alertOnOffPref);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			category.addPreference(alertOnOffPref);
		}
		else {
			category.addPreference(alertNotificationPref);
		}
	}
	
	
	/**
	 * "UDP" shows only the port field; any other value shows the TCP address and port. Removing
	 * all three first stops an entry from appearing twice.
	 */
	private void updateProtocolPrefs(final String protocol) {
		
		final PreferenceCategory category = (PreferenceCategory) findPreference("ais");
		
		category.removePreference(udpPortPref);
		category.removePreference(tcpServerAddressPref);
		category.removePreference(tcpServerPortPref);
		
		if ("UDP".equals(protocol)) {
			category.addPreference(udpPortPref);
		}
		else {
			category.addPreference(tcpServerAddressPref);
			category.addPreference(tcpServerPortPref);
		}
	}
	
	
	/**
	 * Each known mode rebuilds the category with the mode selector first; an unknown mode leaves
	 * the category untouched, and "power_saving" shows the selector alone.
	 */
	private void updateLoggingPrefs(final String loggingMode) {
		
		final PreferenceCategory category = (PreferenceCategory) findPreference("logging");

		switch (loggingMode) {
		
		case "max_distance_time":
			category.removeAll();
			category.addPreference(loggingModePref);
			category.addPreference(maxTimePref);
			category.addPreference(maxDistancePref);
			break;
			
		case "max_xte_turn":
			category.removeAll();
			category.addPreference(loggingModePref);
			category.addPreference(maxTurnPref);
			category.addPreference(maxXtePref);
			break;
			
		case "power_saving":
			category.removeAll();
			category.addPreference(loggingModePref);
			break;
		}
	}
	
	
	/**
	 * The service is started or stopped only when the main activity has an ais_fragment; without
	 * one this method does nothing.
	 */
	private void toggleAisService(final boolean on) {
		
		final AisFragment aisFragment =
				(AisFragment) ((FragmentActivity) MarineNavigator.getAppContext()).getSupportFragmentManager()
				                                                      .findFragmentById(R.id.ais_fragment);
	
		if (aisFragment != null) {
			
			if (on) {
				startService(new Intent(this, AisService.class));
				aisFragment.showAisView();
			}
			else {
				stopService(new Intent(this, AisService.class));
				aisFragment.hideAisView();
			}
		}
	}
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		NavigatorUtils.applyTheme(this);
		
		super.onCreate(savedInstanceState);
		// Must come before the findPreference calls below, which look up keys defined in this
		// resource.
		addPreferencesFromResource(R.xml.preferences);
		
		aisSwitch = findPreference("ais_on_off");
		
		loggingModePref = findPreference("logging_mode");
		maxTurnPref     = (EnhancedEditTextPreference) findPreference("max_turn");
		maxXtePref      = (EnhancedEditTextPreference) findPreference("max_xte");
		maxTimePref     = (EnhancedEditTextPreference) findPreference("max_time");
		maxDistancePref = (EnhancedEditTextPreference) findPreference("max_distance");

		udpPortPref           = (EnhancedEditTextPreference) findPreference("ais_udp_port");
		tcpServerAddressPref  = (EnhancedEditTextPreference) findPreference("ais_tcp_server_address");
		tcpServerPortPref     = (EnhancedEditTextPreference) findPreference("ais_tcp_server_port");
		
		// Both port fields accept only 0 to 65535.
		udpPortPref.getEditText().setFilters(new InputFilter[] {
		    new RangeInputFilter(0, 65535)
		});

		tcpServerPortPref.getEditText().setFilters(new InputFilter[] {
		    new RangeInputFilter(0, 65535)
		});

		alertNotificationPref =
										    findPreference("ais_alert_notification_settings");
		
		// Opens the system page for this app's "aisCollisionAlert" notification channel;
		// updateAlertPrefs shows this entry only on Android O and later, where that settings
		// action exists.
		alertNotificationPref.setOnPreferenceClickListener(
				new android.preference.Preference.OnPreferenceClickListener() {
	
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				
				Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				
				intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
				intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "aisCollisionAlert");

				startActivity(intent);
				return true;
			}
		});
		
		alertOnOffPref = findPreference("ais_alert_on_off");
		
		final SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
		
		// First show/hide pass, using the same defaults as the change handler; it needs the cached
		// fields above to be set already.
		updateLoggingPrefs(preferences.getString("logging_mode", "power_saving"));
		updateProtocolPrefs(preferences.getString("ais_internet_protocol", "UDP"));
		updateAlertPrefs();

		cruisingSpeedPref = (EnhancedEditTextPreference)
				                                   findPreference("assumed_cruising_speed");

		// A lower bound of 1 refuses zero and negative values.
		cruisingSpeedPref.getEditText().setFilters(new InputFilter[] { new RangeInputFilter(1) });

		collisionRangePref = (EnhancedEditTextPreference)
				                                   findPreference("ais_collision_detection_range");

		collisionRangePref.getEditText().setFilters(new InputFilter[] { new RangeInputFilter(1) });

		safePassingPref = (EnhancedEditTextPreference)
                                           findPreference("ais_safe_passing_distance");

		safePassingPref.getEditText().setFilters(new InputFilter[] { new RangeInputFilter(1) });

		safeApproachPref = (EnhancedEditTextPreference)
                                            findPreference("ais_safe_approach_distance");

		safeApproachPref.getEditText().setFilters(new InputFilter[] { new RangeInputFilter(1) });

		ownMmsiPref = (EnhancedEditTextPreference) findPreference("ais_own_mmsi");

		// The bound of -1 lets a minus sign be typed, so -1 can be entered while "-5" is refused.
		// A lone "-" or empty field is replaced by the default in the "ais_own_mmsi" case.
		ownMmsiPref.getEditText().setFilters(new InputFilter[] {
																  new RangeInputFilter(-1, 999999999)
															   }
											);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so no changes are handled while the screen is
		// not in front.
		getPreferenceScreen().getSharedPreferences()
		                     .unregisterOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
		                     .registerOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
		
		switch (key) {

		case "ais_on_off": {
			
			// Starts from the saved switch state and is cleared by any failed check below.
			boolean on = preferences.getBoolean(key, false);
			
			if (on) {
				
				if (preferences.getString("ais_internet_protocol", "UDP").equals("UDP")) {
					
					try {
						// The stored text is parsed again here; if the key is absent, the default
						// from resources is used.
						int port = Integer.parseInt(
								preferences.getString("ais_udp_port", this.getResources()
										                      .getString(R.string.default_udp_port)
								                                   )
								                   );
						
						if (port < 0 || port > 65535) {
							Toast.makeText(this, "udp port out of range", Toast.LENGTH_LONG)
							     .show();
								
							on = false;
						}
					}
					catch (final NumberFormatException e) {
						Toast.makeText(this, "invalid udp port", Toast.LENGTH_LONG)
						     .show();
							
						on = false;
					}
				}
				else { // TCP
					
					try {
						int port = Integer.parseInt(
								preferences.getString("ais_tcp_server_port", this.getResources()
										                         .getString(R.string.default_tcp_port)
								                                      )
								                   );
						
						if (port < 0 || port > 65535) {
							Toast.makeText(this, "tcp port out of range", Toast.LENGTH_LONG)
							     .show();
							on = false;
						}
					}
					catch (final NumberFormatException e) {
						Toast.makeText(this, "invalid tcp port", Toast.LENGTH_LONG)
						     .show();
						on = false;
					}
					
					// The address is checked in addition to the port, and either failure blocks
					// the start.
					final String ipAddress = preferences
							                 .getString("ais_tcp_server_address", this.getResources()
							                 .getString(R.string.default_tcp_server_address)
                                                                                               );
					
					// The address must pass one of the three NavigatorUtils checks.
					if (!(NavigatorUtils.isIpv4Address(ipAddress) ||
					      NavigatorUtils.isIpv6Address(ipAddress) ||
					      NavigatorUtils.isCompressedIpv6Address(ipAddress)
						)
					   ) {
						Toast.makeText(this, "invalid tcp ip address", Toast.LENGTH_LONG)
						     .show();
						on = false;
					}
				}
				
				// Unchecking the switch keeps the saved setting in line with the refused start;
				// toggleAisService below then runs with false.
				if (!on) {
					((CheckBoxPreference) aisSwitch).setChecked(false);
				}
			}
			
			toggleAisService(on);
			break;
		}
		
		case "ais_internet_protocol":
			// Any change to connection settings stops the service and unchecks the switch, so the
			// user must turn AIS on again, which runs the checks above.
			updateProtocolPrefs(preferences.getString(key, "UDP"));
			toggleAisService(false);
			((CheckBoxPreference) aisSwitch).setChecked(false);
			break;
		
		case "ais_udp_port":
			
			// A cleared field gets the resource default written back through setText instead of
			// staying empty.
			if (preferences.getString(key, "").isEmpty()) {
				udpPortPref.setText(this.getResources()
                                        .getString(R.string.default_udp_port));
			}
			
			toggleAisService(false);
			((CheckBoxPreference) aisSwitch).setChecked(false);
			break;
			
		case "ais_tcp_server_address":
			
			if (preferences.getString(key, "").isEmpty()) {
				tcpServerAddressPref.setText(
					this.getResources().getString(R.string.default_tcp_server_address));
			}
			
			toggleAisService(false);
			((CheckBoxPreference) aisSwitch).setChecked(false);
			break;
			
			
		case "ais_tcp_server_port":
			
			if (preferences.getString(key, "").isEmpty()) {
				tcpServerPortPref.setText(
						this.getResources().getString(R.string.default_tcp_port));
			}
			
			toggleAisService(false);
			((CheckBoxPreference) aisSwitch).setChecked(false);
			break;
			
		case "ais_collision_detection_range":

			if (preferences.getString(key, "").isEmpty()) {
				collisionRangePref.setText(
						this.getResources().getString(R.string.default_ais_collision_detection_range));
			}

			// Distance and MMSI changes only make the fragment reload its settings when it exists;
			// the service is not restarted.
			AisFragment aisFragment =
					(AisFragment) ((FragmentActivity) MarineNavigator.getAppContext()).getSupportFragmentManager()
							                          .findFragmentById(R.id.ais_fragment);

			if (aisFragment != null) {
				aisFragment.loadSettings();
			}

			break;

		case "ais_safe_passing_distance":

			if (preferences.getString(key, "").isEmpty()) {
				safePassingPref.setText(
						this.getResources().getString(R.string.default_ais_safe_passing_distance));
			}

			aisFragment =
					(AisFragment) ((FragmentActivity) MarineNavigator.getAppContext()).getSupportFragmentManager()
							                          .findFragmentById(R.id.ais_fragment);

			if (aisFragment != null) {
				aisFragment.loadSettings();
			}

			break;

		case "ais_safe_approach_distance":

			if (preferences.getString(key, "").isEmpty()) {
				safeApproachPref.setText(
						this.getResources().getString(R.string.default_ais_safe_approach_distance));
			}

			aisFragment =
					(AisFragment) ((FragmentActivity) MarineNavigator.getAppContext()).getSupportFragmentManager()
							                          .findFragmentById(R.id.ais_fragment);

			if (aisFragment != null) {
				aisFragment.loadSettings();
			}

			break;

		case "ais_own_mmsi":

			// "-?" matches both an empty value and a lone minus, the two partial entries
			// RangeInputFilter(-1, ...) lets through.
			if (preferences.getString(key, "").matches("-?")) {
				ownMmsiPref.setText(
						this.getResources().getString(R.string.default_ais_own_mmsi));
			}

			aisFragment =
					(AisFragment) ((FragmentActivity) MarineNavigator.getAppContext()).getSupportFragmentManager()
							                          .findFragmentById(R.id.ais_fragment);

			if (aisFragment != null) {
				aisFragment.loadSettings();
			}

			break;

		// The flag is applied to the main activity's window, not to this settings screen.
		case "keep_screen_on":
			
			if (preferences.getBoolean("keep_screen_on", false) == true) {
				((Activity) MarineNavigator.getAppContext()).getWindow()
						                        .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else {
				((Activity) MarineNavigator.getAppContext()).getWindow()
						                        .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			break;
			
		// The stored string is parsed as a requested-orientation constant; the default -1 is
		// SCREEN_ORIENTATION_UNSPECIFIED.
		case "screen_orientation":
			((Activity) MarineNavigator.getAppContext()).setRequestedOrientation(
					Integer.parseInt(preferences.getString("screen_orientation", "-1")));
			break;
			
		case "logging_mode":
			// The new mode goes to the TrackView, and then the logging category is rebuilt to show
			// its fields.
			final TrackView trackView = ((TrackView) ((MarineNavigator) MarineNavigator.getAppContext())
					                                  .findViewById(R.id.track_view)
	                                                 ); 
			final String loggingMode = preferences.getString(key, "power_saving");
			trackView.setLoggingMode(loggingMode);
			updateLoggingPrefs(loggingMode);
			break;
			
		// After a threshold change, the current logging mode is sent to the TrackView again; the
		// mode itself is unchanged.
		case "max_xte":
			if (preferences.getString(key, "").isEmpty()) {
				maxXtePref.setText(this.getResources().getString(R.string.default_max_xte));
			}
			
			((TrackView) ((MarineNavigator) MarineNavigator.getAppContext())
                                                  .findViewById(R.id.track_view)
			                                                ).setLoggingMode(preferences.getString("logging_mode", "power_saving"));
			break;
			
		case "max_turn":
			if (preferences.getString(key, "").isEmpty()) {
				maxTurnPref.setText(this.getResources().getString(R.string.default_max_turn));
			}
			
			((TrackView) ((MarineNavigator) MarineNavigator.getAppContext())
                                                  .findViewById(R.id.track_view)
			                                                ).setLoggingMode(preferences.getString("logging_mode", "power_saving"));
			break;
			
			
		case "max_time":
			if (preferences.getString(key, "").isEmpty()) {
				maxTimePref.setText(this.getResources().getString(R.string.default_max_time));
			}
			
			((TrackView) ((MarineNavigator) MarineNavigator.getAppContext())
                                                  .findViewById(R.id.track_view)
			                                                ).setLoggingMode(preferences.getString("logging_mode", "power_saving"));
			break;
			
			
		case "max_distance":
			if (preferences.getString(key, "").isEmpty()) {
				maxDistancePref.setText(this.getResources().getString(R.string.default_max_distance));
			}
			
			((TrackView) ((MarineNavigator) MarineNavigator.getAppContext())
                                                  .findViewById(R.id.track_view)
			                                                ).setLoggingMode(preferences.getString("logging_mode", "power_saving"));
			break;
			
			
		case "assumed_cruising_speed":
			if (preferences.getString(key, "").isEmpty()) {
				cruisingSpeedPref.setText(this.getResources().getString(R.string.default_assumed_cruising_speed));
			}
			// Only the empty-field default is restored; nothing is pushed to the main activity.
			break;
			
			
		// Units are shown only when a chart is loaded, its units are neither null nor "UNKNOWN",
		// and the option is on; with no chart the view is left as it was.
		case "sounding_units":
			
			TextView unitsView = (TextView) ((MarineNavigator) MarineNavigator.getAppContext()).findViewById(R.id.sounding_units);
			
			BsbChart chart = MarineNavigator.getChartView().getChart();
			
			if (chart != null) {
				if (chart.units != null && !chart.units.equals("UNKNOWN") && preferences.getBoolean("sounding_units", false)) {
					unitsView.setText(chart.units);
					unitsView.setVisibility(View.VISIBLE);
				}
				else
					unitsView.setVisibility(View.GONE);
			}
			break;
			
		// Both options recreate the main activity, so all of its views are rebuilt.
		case "symbol_size":
		case "day_mode":
			((Activity) MarineNavigator.getAppContext()).recreate();
			break;
		}
	}
}
