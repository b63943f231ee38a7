/*
 * Dialog preference that stores an int from 1 to 60 through persistInt and edits it on a centred
 * NumberPicker. The picker opens at the value given to overrideDefaultValue, or 1 if none was
 * given, not at the stored value. The stored value changes only when the dialog closes with a
 * positive result and the change listener accepts it.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Preference that picks a number between MIN_VALUE and MAX_VALUE in a dialog
 */

public class NumberPickerPreference extends DialogPreference {

    public static final int MIN_VALUE = 1;
    public static final int MAX_VALUE = 60;
    public static final boolean WRAP_SELECTOR_WHEEL = true;

    private Integer _defaultValue = 1;

    private NumberPicker picker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        // The range is not set yet here; onBindDialogView sets the minimum and maximum and then
        // the value again.
        picker.setValue(_defaultValue);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        picker.setWrapSelectorWheel(WRAP_SELECTOR_WHEEL);
        // Opens at _defaultValue, so a caller that wants the saved number shown must pass it to
        // overrideDefaultValue first.
        picker.setValue(_defaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // commit any value still being edited in the picker
            picker.clearFocus();
            int newValue = picker.getValue();
            // callChangeListener returns false when an attached listener rejects the value, and
            // then nothing is stored.
            if (callChangeListener(newValue))
                setValue(newValue);

        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, or 1 if it is absent.
        return a.getInt(index, 1);
    }

    public void overrideDefaultValue(Integer defaultValue)
    {
        _defaultValue = defaultValue;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore the saved int is read, or 1 if none is stored; otherwise the XML default from
        // onGetDefaultValue is stored right away.
        setValue(restore ? getPersistedInt(1) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }
}
