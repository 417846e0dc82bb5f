package de.dfki.callheads.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import de.dfki.callheads.R;
import de.dfki.callheads.Utils;

/**
 * Stores an int, chosen with a number picker in a dialog (the postpone duration in seconds).
 */
public class NumberPickerPreference extends DialogPreference {

	private static final int MIN_VALUE = 1;
	private static final int MAX_VALUE = 60;

	private int mValue = Utils.STANDARD_POSTPONE_DURATION;
	private NumberPicker mPicker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
		mPicker.setMinValue(MIN_VALUE);
		mPicker.setMaxValue(MAX_VALUE);
		mPicker.setValue(mValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(mPicker.getValue())) {
			mValue = mPicker.getValue();
			persistInt(mValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Utils.STANDARD_POSTPONE_DURATION);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		if (!restorePersistedValue) {
			persistInt(mValue);
		}
	}
}
