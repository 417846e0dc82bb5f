package de.dfki.callheads.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.dfki.callheads.BackgroundService;
import de.dfki.callheads.Utils;

public class EnableNotificationSwitch implements CompoundButton.OnCheckedChangeListener {

	private Switch mSwitch;
	/** The context used to access the preferences */
	protected final Context mContext;

	/**
	 * Constructor requires the context and the Switch which
	 * triggers the start/stop of the notification.
	 *
	 * @param context  The context.
	 * @param swtch    The Switch that triggers action on notification.
	 */
	public EnableNotificationSwitch(Context context, Switch swtch) {
		mContext = context;
		setSwitch(swtch);
	}

	/**
	 * Sets a new Switch to use toggle action on. Unregisters listener from the previous Switch
	 * and registers to the new Switch, also sets checked status of the new Switch.
	 *
	 * @param swtch A new Switch to register on.
	 */
	public void setSwitch(Switch swtch) {
		// A switch that is already registered is left alone. A different switch must not be null,
		// because it is dereferenced below.
		if (mSwitch != swtch) {
			if (mSwitch != null) {
				mSwitch.setOnCheckedChangeListener(null);
			}
			mSwitch = swtch;
			// The listener is attached before setChecked, so a changed state calls
			// onCheckedChanged, which restarts the service and rewrites the preference.
			mSwitch.setOnCheckedChangeListener(this);
			mSwitch.setChecked(isSwitchOn());
		}
	}

	/**
	 * Listens to clicks on the Switch and triggers start/stop of notification.
	 * Saves the preference to the DefaultSharedPreferences.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The restart is requested before the new value is committed below.
		BackgroundService.stopAndRestart();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(Utils.SERVICE_FOREGROUND, isChecked);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}

	/** Returns true if the switch is ON meaning the notification is active. */
	public boolean isSwitchOn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With no stored value the switch counts as on.
		return prefs.getBoolean(Utils.SERVICE_FOREGROUND, true);
	}

	public void resume() {
		mSwitch.setOnCheckedChangeListener(this);
		// The listener is attached first, so a value changed while paused fires onCheckedChanged
		// here.
		mSwitch.setChecked(isSwitchOn());
	}

	public void pause() {
		// While detached, changes to the switch are not saved.
		mSwitch.setOnCheckedChangeListener(null);
	}
}
