package com.norvevia.laterceracom.LTCustoms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.norvevia.laterceracom.R;

public class LTToggleButton extends ToggleButton {

    public LTToggleButton(Context context) {
        super(context, null, R.attr.ltToggleButtonStyle);
    }

    public LTToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.ltToggleButtonStyle);
    }

    /**
     * defStyle is ignored. All three constructors pass the same R.attr.ltToggleButtonStyle
     * value, so callers cannot override it.
     */
    public LTToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.ltToggleButtonStyle);
    }

}
