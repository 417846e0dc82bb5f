/*
 * Shows the accept-call zone as a floating StandOut window on the right screen edge. getParams
 * places it and writes its screen bounds into the static Utils.GREEN_TEST. createAndAttachView
 * keeps four image views, which onReceiveData swaps between a bright and a dark look when a
 * MOVED_ON message arrives.
 */
package de.dfki.callheads.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.dfki.callheads.R;
import de.dfki.callheads.Utils;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Frame for the area where you can accept a call.
 *
 */
public class BorderFrameGreen extends StandOutWindow {

	/**
	 * Null until createAndAttachView runs, which is why onReceiveData checks them first.
	 */
	private ImageView bright, dark, coloredIcon, whiteIcon;

	@Override
	public String getAppName() {
		return "";
	}

	@Override
	public int getAppIcon() {
		return 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_accept_frame_layout, frame, true);
		bright = (ImageView) view.findViewById(R.id.acceptShapeA);
		dark = (ImageView) view.findViewById(R.id.acceptShapeI);
		coloredIcon = (ImageView) view.findViewById(R.id.acceptIconHead);
		whiteIcon = (ImageView) view.findViewById(R.id.acceptIcon);
	}

	/**
	 * Create a frame for accepting the call. This frame will be
	 * located on the right screen border.
	 *
	 */
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// Integer.MAX_VALUE and Integer.MIN_VALUE are StandOut's markers for the right edge and
		// the vertical centre; the constructor turns them into pixel coordinates.
		StandOutLayoutParams standOutLayoutParams = new StandOutLayoutParams(id, getResources().getDimensionPixelSize(R.dimen.offsetFrame),
				getResources().getDimensionPixelSize(R.dimen.call_region_leftnright_height), Integer.MAX_VALUE,
				Integer.MIN_VALUE);
		// Uses the resolved coordinates and is rewritten on every getParams call.
		Utils.GREEN_TEST = new Rect(standOutLayoutParams.x, standOutLayoutParams.y,
				standOutLayoutParams.x + standOutLayoutParams.width, standOutLayoutParams.y + standOutLayoutParams.height);
		return standOutLayoutParams;
	}

	/**
	 * The window stays within the screen edges, takes no input focus and may be hidden.
	 */
	@Override
	public int getFlags(int id) {
		return StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
				| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
	}

	/**
	 * Switches between the bright and the dark look of the frame
	 */
	@Override
	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		// Other request codes are ignored, and so are messages that arrive before the views exist.
		if (requestCode == Utils.MOVED_ON && bright != null && dark != null) {
			// A missing key reads as false, giving the dark look; true shows the bright shape with
			// the colored icon.
			if (data.getBoolean(Utils.ON_POSTPONE)) {
				dark.setVisibility(View.GONE);
				bright.setVisibility(View.VISIBLE);
				whiteIcon.setVisibility(View.GONE);
				coloredIcon.setVisibility(View.VISIBLE);
			} else {
				dark.setVisibility(View.VISIBLE);
				bright.setVisibility(View.GONE);
				whiteIcon.setVisibility(View.VISIBLE);
				coloredIcon.setVisibility(View.GONE);
			}
		}
	}
}
