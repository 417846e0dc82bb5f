package de.dfki.callheads.settings;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import de.dfki.callheads.R;

import java.util.List;

/**
 * The rows of the header list: title and summary; the notification header's row also holds the
 * Switch that an EnableNotificationSwitch drives.
 */
public class PreferenceHeaderAdapter extends ArrayAdapter<Header> {

	private final LayoutInflater mInflater;
	private EnableNotificationSwitch mEnableNotificationSwitch;

	public PreferenceHeaderAdapter(Context context, List<Header> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.preference_header_item, parent, false);
		Header header = getItem(position);
		((TextView) view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
		((TextView) view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));

		Switch notificationSwitch = (Switch) view.findViewById(R.id.notificationSwitch);
		boolean isNotificationHeader = header.id == R.id.notification_header;
		notificationSwitch.setVisibility(isNotificationHeader ? View.VISIBLE : View.GONE);
		if (isNotificationHeader) {
			if (mEnableNotificationSwitch == null) {
				mEnableNotificationSwitch = new EnableNotificationSwitch(getContext(), notificationSwitch);
			} else {
				mEnableNotificationSwitch.setSwitch(notificationSwitch);
			}
		}
		return view;
	}
}
