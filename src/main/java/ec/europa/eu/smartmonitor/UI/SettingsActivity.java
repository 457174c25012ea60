/*
 * Builds the settings screen from R.xml.settings, disables the temperature, pressure, humidity and
 * noise options when the moderator reports that sensor missing, and connects the minimum-battery
 * list to a value stored as an int. While the screen is resumed it listens to the default shared
 * preferences. Any change to any key makes the moderator reload its tuning parameters and then
 * calls userChangedSettings.
 */
package ec.europa.eu.smartmonitor.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;
import ec.europa.eu.smartmonitor.utils.ParameterPreferenceManager;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;

/**
 * The user preferences read by ModeratorManagerSingleton and ConnectionPermissionHandler. Each
 * change reloads the tuning parameters and tells the services.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onCreate. The listener is registered only later, in onResume, so
	 * onSharedPreferenceChanged never sees it unset.
	 */
	private ModeratorManagerSingleton moderator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Must run before the findPreference calls below, since they ask this instance which
		// sensors exist.
		moderator = ModeratorManagerSingleton.Instance(this, false, false);

		findPreference(SP_KEY_ESMPARS_TEMPERATURE_ENABLED_USER).setEnabled(moderator.hasTemperatureSensor());
		findPreference(SP_KEY_ESMPARS_PRESSURE_ENABLED_USER).setEnabled(moderator.hasBarometerSensor());
		findPreference(SP_KEY_ESMPARS_HUMIDITY_ENABLED_USER).setEnabled(moderator.hasHumiditySensor());
		findPreference(SP_KEY_ESMPARS_NOISE_ENABLED_USER).setEnabled(moderator.hasMicrophoneSensor());

		// The battery threshold is stored as an int, which a ListPreference cannot persist itself.
		ListPreference battery = (ListPreference) findPreference(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER);
		// Selects the entry whose value equals the stored int as text. For example, a stored 20
		// selects the entry whose value is "20".
		battery.setValue(String.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_USER)));
		battery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The boolean returned here decides whether the list accepts the new choice; false
				// keeps the previous entry shown.
				return ParameterPreferenceManager.ChangeHiddenPreference(SettingsActivity.this,
						"MINIMUM_BATTERY_USER", (String) newValue);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes made while the screen is hidden
		// trigger no reload.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Runs for every changed key, because the key is never checked.
		moderator.reloadTuningParameters();
		moderator.userChangedSettings();
	}
}
