package de.dfki.callheads.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tutorial: shows the layout given to newInstance.
 */
public class TutorialFragment extends Fragment {

	private static final String KEY_LAYOUT = "layout";

	public static TutorialFragment newInstance(int layout) {
		TutorialFragment fragment = new TutorialFragment();
		// Kept in the arguments, so the page survives its recreation.
		Bundle arguments = new Bundle();
		arguments.putInt(KEY_LAYOUT, layout);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt(KEY_LAYOUT), container, false);
	}
}
