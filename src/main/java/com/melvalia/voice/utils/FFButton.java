/*
 * Adds no behaviour to AppCompatTextView; both constructors take attributes, so it is built from
 * layout XML, not from a Context alone.
 */
package com.melvalia.voice.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text button of the permission dialog.
 */
public class FFButton extends AppCompatTextView {

    public FFButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FFButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
