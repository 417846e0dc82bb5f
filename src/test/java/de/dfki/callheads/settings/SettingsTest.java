package de.dfki.callheads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.Switch;

import de.dfki.callheads.BackgroundService;
import de.dfki.callheads.R;
import de.dfki.callheads.TutorialActivity;
import de.dfki.callheads.Utils;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phone.Host;
import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class SettingsTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final Host host = new Host();

	@Test
	public void theLauncherStartLoadsTheSettingsAndStartsTheServiceWhenItIsNotRunning() throws Exception {
		prefs.edit().putBoolean("first_start", false).putInt("postpone_picker", 30).putBoolean("switch_mute_post", false)
				.putBoolean("switch_mute_touch", false).putBoolean("ui_top_cb", true).putBoolean("anim_none_cb", true).commit();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Preference activity = (Preference) Robolectric.buildActivity(Preference.class, launch).setup().get();
		assertEquals(30, Utils.POSTPONE_IN_SECONDS);
		assertFalse(Utils.MUTE);
		assertFalse(Utils.MUTE_ON_TOUCH);
		assertEquals(1, Utils.WHICH_UI);
		assertEquals(2, Utils.WHICH_ANIM);
		assertEquals(7, activity.getListAdapter().getCount());
		assertEquals(BackgroundService.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());

		host.deliver();
		Robolectric.buildActivity(Preference.class).setup();
		assertNull(shadowOf(context).peekNextStartedService());
	}

	@Test
	public void theFirstStartShowsTheTutorialOnce() {
		Preference first = Robolectric.buildActivity(Preference.class).setup().get();
		assertFalse(prefs.getBoolean(Utils.FIRST_START, true));
		assertTrue(prefs.getLong(Utils.TS_INSTAL, 0) > 0);
		assertEquals(TutorialActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		Preference second = Robolectric.buildActivity(Preference.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void theNotificationSwitchTurnsTheOngoingNotificationOnAndOff() throws Exception {
		Preference activity = Robolectric.buildActivity(Preference.class).setup().get();
		host.deliver();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		Switch notificationSwitch = (Switch) activity.findViewById(R.id.notificationSwitch);
		notificationSwitch.performClick();
		host.deliver();
		assertFalse(prefs.getBoolean(Utils.SERVICE_FOREGROUND, true));
		assertEquals(0, shadowOf(notifications).size());

		notificationSwitch.performClick();
		host.deliver();
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void thePostponePickerStoresSecondsThatTakeEffectAtOnce() {
		PreferenceFragment fragment = open(Preference.PrefsCommonFragment.class);
		click(fragment, "postpone_picker");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(12);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, prefs.getInt("postpone_picker", 0));
		assertEquals(12, Utils.POSTPONE_IN_SECONDS);
	}

	@Test
	public void theSoundSwitchesSetMuting() {
		PreferenceFragment fragment = open(Preference.PrefsSoundFragment.class);
		Utils.MUTE = true;
		Utils.MUTE_ON_TOUCH = true;
		click(fragment, "switch_mute_post");
		assertFalse(Utils.MUTE);
		click(fragment, "switch_mute_touch");
		assertFalse(Utils.MUTE_ON_TOUCH);
	}

	@Test
	public void exactlyOneCallerDisplayAndOneAnimationStayChecked() {
		checkOneOf(Preference.PrefsUIFragment.class, () -> Utils.WHICH_UI, "ui_around_cb", "ui_top_cb", "ui_in_cb");
		checkOneOf(Preference.PrefsAnimFragment.class, () -> Utils.WHICH_ANIM, "anim_glow_cb", "anim_shake_cb", "anim_none_cb");
	}

	private void checkOneOf(Class<? extends PreferenceFragment> cls, IntSupplier index, String... keys) {
		PreferenceFragment fragment = open(cls);
		// from the last, since the first is checked at the start; then the checked one once more
		for (int choice : new int[] { 2, 1, 0, 0 }) {
			click(fragment, keys[choice]);
			assertEquals(choice, index.getAsInt());
			for (int key = 0; key < keys.length; key++) {
				assertEquals(key == choice, ((CheckBoxPreference) fragment.findPreference(keys[key])).isChecked());
			}
		}
	}

	private PreferenceFragment open(Class<? extends PreferenceFragment> fragment) {
		Intent intent = new Intent(context, Preference.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		Preference activity = Robolectric.buildActivity(Preference.class, intent).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	private void click(PreferenceFragment fragment, String key) {
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
	}
}
