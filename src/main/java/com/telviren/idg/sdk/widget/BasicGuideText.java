/*
 * Adds no behaviour of its own. All three constructors pass straight to TextView, so inflating it
 * from XML, with or without a style attribute, works as for a plain TextView.
 */
package com.telviren.idg.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text label of the card guide frames ("front" / "back" tips); the card screen sets its text per
 * document type.
 */
public class BasicGuideText extends TextView {
    public BasicGuideText(Context context) {
        super(context);
    }

    public BasicGuideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicGuideText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
