package de.dfki.callheads.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.dfki.callheads.MyHandlerThread;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Full-width window at the top of the screen with the caller's name and number (caller display
 * "top").
 */
public class HeaderFrame extends StandOutWindow {

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		frame.addView(createCallerView(this));
	}

	/**
	 * The caller's name and number, white on dark so that they stay readable over any screen.
	 */
	static TextView createCallerView(Context context) {
		TextView caller = new TextView(context);
		caller.setText(MyHandlerThread.incomingName + "\n" + MyHandlerThread.incomingNumber);
		caller.setGravity(Gravity.CENTER);
		caller.setTextColor(Color.WHITE);
		caller.setBackgroundColor(0xAA000000);
		caller.setPadding(8, 8, 8, 8);
		return caller;
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		return new StandOutLayoutParams(id, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	public int getFlags(int id) {
		return StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}
}
