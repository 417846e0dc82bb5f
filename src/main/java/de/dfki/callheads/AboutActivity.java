package de.dfki.callheads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import de.dfki.callheads.settings.Preference;

/**
 * This class is responsible for the displaying the about page.
 *
 */
public class AboutActivity extends Activity {

	public AboutActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		WebView webView = (WebView) this.findViewById(R.id.aboutPage);
		webView.loadUrl("file:///android_asset/about.html");
		// Shows the up arrow in the action bar; pressing it arrives in onOptionsItemSelected as
		// android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVar = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up always leads to the Preference screen rather than simply finishing this page.
			Intent intent = new Intent(this, Preference.class);
			// This flag ensures that if the activity is already running in the
			// current task, all activities on top of it are closed and it is
			// brought to the front
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			// Any other item gets the default handling, which also supplies the return value.
			retVar = super.onOptionsItemSelected(item);
			break;
		}
		return retVar;
	}
}
