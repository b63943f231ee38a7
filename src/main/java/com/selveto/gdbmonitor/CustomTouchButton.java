/*
 * Button that forwards each of its three constructors to AppCompatButton and overrides
 * performClick only to call the parent, so clicks behave exactly as on a plain AppCompat button.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

class CustomTouchButton extends AppCompatButton {

    public CustomTouchButton(Context context) {
        super(context);
    }

    public CustomTouchButton(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    public CustomTouchButton(Context context, AttributeSet attributeSet,int defStyle) {
        super(context,attributeSet,defStyle);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
