package de.dfki.callheads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import de.dfki.callheads.settings.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class TutorialAndAboutTest {

	@Test
	public void theTutorialShowsSevenPagesAndItsButtonsAndUpGoWhereTheySay() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		pager.setCurrentItem(6, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, (int) ReflectionHelpers.getField(tutorial.findViewById(R.id.indicator), "mCurrentPage"));

		tutorial.findViewById(R.id.letMeCustomize).performClick();
		Intent settings = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(Preference.class.getName(), settings.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, settings.getFlags());

		tutorial.findViewById(R.id.closeApp).performClick();
		assertTrue(shadowOf(tutorial).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		assertUpOpensTheSettings(tutorial);
	}

	@Test
	public void theAboutPageShowsAboutHtmlFromTheAssets() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.aboutPage)).getLastLoadedUrl());
		about.getAssets().open("about.html").close();
		assertUpOpensTheSettings(about);
	}

	private void assertUpOpensTheSettings(Activity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preference.class.getName(), settings.getComponent().getClassName());
		assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
