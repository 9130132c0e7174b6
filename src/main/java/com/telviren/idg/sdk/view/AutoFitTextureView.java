/*
 * Stores the ratio as two public ints that start at zero, so at first the view measures like a
 * plain TextureView. setAspectRatio stores new values and asks for a layout. onMeasure then
 * compares the offered width with the width that the offered height would need.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that keeps the aspect ratio set with setAspectRatio: it measures to the largest
 * size of that ratio that fits in the space its parent offers.
 */
public class AutoFitTextureView extends TextureView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the ratio of the two values counts, e.g. (720, 1280) and (9, 16) give the same size.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        // Without a new layout pass, a new ratio would wait until something else made onMeasure
        // run.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Before a ratio is set, or without room, the view takes the size it is offered.
        if (ratioWidth == 0 || ratioHeight == 0 || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
        } else if (width < (long) height * ratioWidth / ratioHeight) {
            // Products are taken as long, so a large size times the ratio cannot overflow int
            // before the division.
            setMeasuredDimension(width, (int) ((long) width * ratioHeight / ratioWidth));
        } else {
            setMeasuredDimension((int) ((long) height * ratioWidth / ratioHeight), height);
        }
    }
}
