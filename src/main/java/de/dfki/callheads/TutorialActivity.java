/*
 * Shows a swipeable tutorial of seven layout pages with a circle page indicator, and lets the user
 * leave it for the settings screen or the home screen. onCreate sets the pager's adapter and then
 * binds the indicator to that pager.
 */
package de.dfki.callheads;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import de.dfki.callheads.settings.Preference;
import de.dfki.callheads.ui.TutorialFragment;

public class TutorialActivity extends FragmentActivity {

	private MyFragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_circles);

		mAdapter = new MyFragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  case android.R.id.home:
		  Intent intent = new Intent(this, Preference.class);
		// CLEAR_TOP reuses an existing Preference activity in this task and drops anything above
		// it, so going up does not stack a second settings screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(intent);
		  return true;
	  default:
	    return super.onOptionsItemSelected(item);
	  }
	}
	
	public void clickButtonLetMeCustomize(View v) {
		Intent i = new Intent(this, Preference.class);
		// NEW_TASK with CLEAR_TASK empties the task before Preference starts, so back from
		// settings does not return to the tutorial.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
	public void clickButtonCloseApp(View v) {
		// Starting the home screen only moves the app to the background; this activity is not
		// finished.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(startMain);
	}

	/**
	 * Each page is a TutorialFragment built from one layout id. The array order is the swipe
	 * order, and its length is the page count.
	 */
	private class MyFragmentAdapter extends FragmentPagerAdapter {

		private Integer[] CONTENT = new Integer[] {
				R.layout.tutorial_01, R.layout.tutorial_02,
				R.layout.tutorial_03, R.layout.tutorial_04,
				R.layout.tutorial_05, R.layout.tutorial_06,
				R.layout.tutorial_07
		};
		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// The pager only asks for positions below getCount, so pos stays within 0 to 6 here.
			return TutorialFragment.newInstance(CONTENT[pos]);
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

	}
}
