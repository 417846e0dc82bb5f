/*
 * Loads stored settings into static fields of Utils when the screen opens, keeps those fields in
 * step while the user edits them, and starts BackgroundService if it is not found running.
 * onCreate reads the postpone duration, the mute flags and the chosen UI and animation indices
 * from the default SharedPreferences. On first launch it also records the install time and opens
 * TutorialActivity. Headers loaded from a resource are kept in mHeaders, so onResume can reselect
 * a header and setListAdapter can wrap them in PreferenceHeaderAdapter. Four nested fragments each
 * listen for changes while resumed and write new values into Utils; two of them make their three
 * check boxes behave as a radio group.
 */
package de.dfki.callheads.settings;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import de.dfki.callheads.BackgroundService;
import de.dfki.callheads.R;
import de.dfki.callheads.TutorialActivity;
import de.dfki.callheads.Utils;

import java.util.ArrayList;
import java.util.List;

public class Preference extends PreferenceActivity
{
	/**
	 * keys ui
	 */
	private static final String CB_AROUND = "ui_around_cb";
	private static final String CB_TOP = "ui_top_cb";
	private static final String CB_IN = "ui_in_cb";
	/**
	 * The order of these keys sets the index stored in Utils.WHICH_UI: around is 0, top is 1 and
	 * in is 2, matching the values PrefsUIFragment assigns.
	 */
	private static ArrayList<String> UI_KEYS = new ArrayList<String>();
	
	/**
	 * keys animation
	 */
	private static final String CB_GLOW = "anim_glow_cb";
	private static final String CB_SHAKE = "anim_shake_cb";
	private static final String CB_NONE = "anim_none_cb";
	/**
	 * The order sets Utils.WHICH_ANIM: glow is 0, shake is 1 and none is 2, matching
	 * PrefsAnimFragment.
	 */
	private static ArrayList<String> ANIM_KEYS = new ArrayList<String>();
	
	
	/**
	 * keys mute
	 */
	private static final String PREFERENCES_MUTE_ON_TOUCH = "switch_mute_touch";
	private static final String PREFERENCES_MUTE = "switch_mute_post";
	
	/**
	 * keys postpone
	 */
	private static final String PREFERENCES_POSTPONE_DURATION = "postpone_picker";
	
	/**
	 * Filled by onBuildHeaders or, failing that, copied from the framework adapter in
	 * setListAdapter; it stays null until one of them runs.
	 */
	private List<Header> mHeaders;

	static
	{
		UI_KEYS.add(CB_AROUND);
		UI_KEYS.add(CB_TOP);
		UI_KEYS.add(CB_IN);
		
		ANIM_KEYS.add(CB_GLOW);
		ANIM_KEYS.add(CB_SHAKE);
		ANIM_KEYS.add(CB_NONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The extra must be on the intent before super.onCreate reads it, so a two-pane layout
		// opens with the common fragment. onResume later uses the same extra to reselect its
		// header.
		if(onIsMultiPane())
		{
			getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefsCommonFragment.class.getName());

		}

		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Missing keys fall back to STANDARD_POSTPONE_DURATION and to muting turned on, the same
		// defaults the fragments use.
		Utils.POSTPONE_IN_SECONDS = sharedPref.getInt(PREFERENCES_POSTPONE_DURATION, Utils.STANDARD_POSTPONE_DURATION);
		Utils.MUTE = sharedPref.getBoolean(PREFERENCES_MUTE, true);
		Utils.MUTE_ON_TOUCH = sharedPref.getBoolean(PREFERENCES_MUTE_ON_TOUCH, true);
		
		// Takes the first checked key in list order; if none is checked, WHICH_UI keeps whatever
		// value it already had. Example: top and in both stored true gives WHICH_UI = 1.
		for(int ui = 0; ui < UI_KEYS.size(); ui++)
		{
			if(sharedPref.getBoolean(UI_KEYS.get(ui), false))
			{
				Utils.WHICH_UI = ui;
				break;
			}
		}
		
		// Same first-match rule as above, applied to the animation keys and WHICH_ANIM.
		for(int anim = 0; anim < ANIM_KEYS.size(); anim++)
		{
			if(sharedPref.getBoolean(ANIM_KEYS.get(anim), false))
			{
				Utils.WHICH_ANIM = anim;
				break;
			}
		}
		
		// A missing flag counts as a first start. commit writes the cleared flag synchronously
		// before the tutorial starts, so the tutorial is shown only once.
		boolean showTutorial = sharedPref.getBoolean(Utils.FIRST_START, true);
		
		if(showTutorial)
		{
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putBoolean(Utils.FIRST_START, false);
			ed.putLong(Utils.TS_INSTAL, System.currentTimeMillis());
			ed.commit();

			Intent i = new Intent(Preference.this, TutorialActivity.class);
			// CLEAR_TASK together with NEW_TASK removes the current task, so going back from the
			// tutorial does not return to this screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// When headers exist, selects the header whose fragment class equals the
		// EXTRA_SHOW_FRAGMENT extra, for example the common fragment named in onCreate.
		if(mHeaders != null)
		{
			String displayedFragment = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);

			if(displayedFragment != null)
			{
				for(Header header : mHeaders)
				{
					if(displayedFragment.equals(header.fragment))
					{
						switchToHeader(header);
						break;
					}
				}
			}
		}

		boolean isServiceActive= false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		// Matches running services by class name and starts the service only when none matches, so
		// it is not started a second time.
		for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE))
			if(BackgroundService.class.getName().equals(service.service.getClassName()))
			{
			    isServiceActive = true;
				break;
			}

		if(!isServiceActive)
			BackgroundService.startByIntent(getBaseContext());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean activityState = true;

        switch (item.getItemId()) 
        {
            // The action bar's up button acts like back, and the event is reported as handled.
            case android.R.id.home:
                onBackPressed();
                activityState = true;
                break;
            default:
            	activityState = super.onOptionsItemSelected(item);
                break;
        }
		
        return activityState;
	}
	
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.preference_header, target);
		// Keeps a reference to the framework's target list rather than a copy.
		mHeaders = target;
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter)
	{
		// Fallback when onBuildHeaders has not filled mHeaders: each adapter item is cast to
		// Header and copied. The adapter passed in is then always replaced by
		// PreferenceHeaderAdapter over the same list.
		if(mHeaders == null)
		{
			mHeaders = new ArrayList<Header>();
			int count = adapter.getCount();
			for(int n = 0; n < count; n++)
				mHeaders.add((Header) adapter.getItem(n));
		}

		super.setListAdapter(new PreferenceHeaderAdapter(this, mHeaders));
	}
	
	/**
	 * Shows the common preferences and updates Utils.POSTPONE_IN_SECONDS whenever the postpone
	 * value changes.
	 */
	public static class PrefsCommonFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_common);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// The listener is registered in onResume and removed in onPause, so Utils is only
			// updated from here while the fragment is visible.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onPause()
		{
			super.onPause();
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if(key.equalsIgnoreCase(PREFERENCES_POSTPONE_DURATION))
			{
				// Reads through the preference's own SharedPreferences instead of the callback
				// argument, with STANDARD_POSTPONE_DURATION as the default.
				Utils.POSTPONE_IN_SECONDS = findPreference(PREFERENCES_POSTPONE_DURATION).getSharedPreferences().getInt(PREFERENCES_POSTPONE_DURATION, Utils.STANDARD_POSTPONE_DURATION);
			}
		}
	}
	
	/**
	 * Shows the sound preferences and mirrors both mute switches into Utils.
	 */
	public static class PrefsSoundFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_sound);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onPause()
		{
			super.onPause();
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Each mute key is copied with a default of true, the same default onCreate uses.
			if(key.equalsIgnoreCase(PREFERENCES_MUTE))
				Utils.MUTE = sharedPreferences.getBoolean(PREFERENCES_MUTE, true);
			else
				if(key.equalsIgnoreCase(PREFERENCES_MUTE_ON_TOUCH))
					Utils.MUTE_ON_TOUCH = sharedPreferences.getBoolean(PREFERENCES_MUTE_ON_TOUCH, true);
		}
	}
	
	/**
	 * Treats the three layout check boxes as a radio group and stores the chosen index in
	 * Utils.WHICH_UI.
	 */
	public static class PrefsUIFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private CheckBoxPreference cb_around, cb_top, cb_in;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_ui);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			
			this.cb_around = (CheckBoxPreference)findPreference(CB_AROUND);
			this.cb_top = (CheckBoxPreference)findPreference(CB_TOP);
			this.cb_in = (CheckBoxPreference)findPreference(CB_IN);
			
			// A tap that unchecks the selected box checks it again, so a choice cannot be cleared
			// by tapping it. The only way to change the choice is to check another box. Returning
			// true marks the click as handled.
			cb_around.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {
					
					if(preference.getKey().equalsIgnoreCase(CB_AROUND)) {
						if(!cb_around.isChecked()) {
							cb_around.setChecked(true);
						}
					}
						
					return true;
				}
			});
			
			cb_top.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {
					if(preference.getKey().equalsIgnoreCase(CB_TOP)) {
						if(!cb_top.isChecked()) {
							cb_top.setChecked(true);
						}
					}
						
					return true;
				}
			});
			
			cb_in.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {
					if(preference.getKey().equalsIgnoreCase(CB_IN)) {
						if(!cb_in.isChecked()) {
							cb_in.setChecked(true);
						}
					}
						
					return true;
				}
			});
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onPause()
		{
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Acts only when a box becomes checked: it stores that box's index and unchecks the
			// other two. Those boxes then report their own changes, which do nothing here because
			// they are unchecked. Example: checking top sets WHICH_UI = 1 and clears around and
			// in.
			if(key.equalsIgnoreCase(CB_AROUND)) {
				if(cb_around.isChecked()) {
					Utils.WHICH_UI = 0;
					cb_top.setChecked(false);
					cb_in.setChecked(false);	
				}
			}
				
			else if(key.equalsIgnoreCase(CB_TOP)) {
				if(cb_top.isChecked()) {
					Utils.WHICH_UI = 1;
					cb_around.setChecked(false);
					cb_in.setChecked(false);	
				}
			}
				
			else if(key.equalsIgnoreCase(CB_IN)) {
				if(cb_in.isChecked()) {
					Utils.WHICH_UI = 2;
					cb_top.setChecked(false);
					cb_around.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Same radio-group scheme as PrefsUIFragment, applied to the animation boxes and
	 * Utils.WHICH_ANIM.
	 */
	public static class PrefsAnimFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private CheckBoxPreference cb_glow, cb_shake, cb_none;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_anim);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			
			
			cb_glow = (CheckBoxPreference)findPreference(CB_GLOW);
			cb_shake = (CheckBoxPreference)findPreference(CB_SHAKE);
			cb_none = (CheckBoxPreference)findPreference(CB_NONE);
			
			// As in the layout fragment, a tap that would uncheck the current choice checks it
			// again, so one box always stays selected.
			cb_none.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference)
				{
					if(preference.getKey().equalsIgnoreCase(CB_NONE)) {
						if(!cb_none.isChecked()) {
							cb_none.setChecked(true);
						}
							
					}
					
					return true;
				}
			});
			
			cb_shake.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference)
				{
					if(preference.getKey().equalsIgnoreCase(CB_SHAKE)) {
						if(!cb_shake.isChecked()) {
							cb_shake.setChecked(true);
						}
							
					}
					
					return true;
				}
			});
			
			cb_glow.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {
					if(preference.getKey().equalsIgnoreCase(CB_GLOW)) {
						if(!cb_glow.isChecked()) {
							cb_glow.setChecked(true);
						}
							
					}
					
					return true;
				}
			});

		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		}
		
		@Override
		public void onPause()
		{
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Checking a box stores its index (glow 0, shake 1, none 2) and clears the other two
			// boxes; the changes reported for the cleared boxes are ignored.
			if(key.equalsIgnoreCase(CB_GLOW)) {
				if(cb_glow.isChecked()) {
					Utils.WHICH_ANIM = 0;
					cb_shake.setChecked(false);
					cb_none.setChecked(false);
				}
					
			}
				
			else if(key.equalsIgnoreCase(CB_SHAKE)) {
				if(cb_shake.isChecked()) {
					Utils.WHICH_ANIM = 1;
					cb_glow.setChecked(false);
					cb_none.setChecked(false);
				}
					
			}
				
			else if(key.equalsIgnoreCase(CB_NONE)) {
				if(cb_none.isChecked()) {
					Utils.WHICH_ANIM = 2;
					cb_shake.setChecked(false);
					cb_glow.setChecked(false);
				}
			}
		}

	}
}
