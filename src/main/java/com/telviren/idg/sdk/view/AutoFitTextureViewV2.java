/*
 * setAspectRatio normalises the edges and asks for a layout, and onMeasure picks the branch by the
 * orientation of the offered space. Unlike AutoFitTextureView, it keeps the offered width
 * (portrait) or height (landscape) and computes the other side from the ratio. It never shrinks to
 * fit the other side.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * TextureView that keeps the camera preview's aspect ratio. The ratio is given as the preview's
 * long edge and short edge (1440, 1080 for 4:3), and the long edge runs along the view's longer
 * side: a portrait view of 1080 width measures 1080 x 1440. setTopMargin moves it down in its
 * parent; the margin may be negative.
 */
public class AutoFitTextureViewV2 extends TextureView {
    public int ratioLongEdge = 0;
    public int ratioShortEdge = 0;

    public AutoFitTextureViewV2(Context context) {
        this(context, null);
    }

    public AutoFitTextureViewV2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view then measures again. A value that is not positive (a surface not measured yet)
     * leaves the ratio as it was.
     */
    public void setAspectRatio(int longEdge, int shortEdge) {
        if (longEdge <= 0 || shortEdge <= 0) return;
        // Order does not matter: (1080, 1440) and (1440, 1080) store the same long and short edge.
        ratioLongEdge = Math.max(longEdge, shortEdge);
        ratioShortEdge = Math.min(longEdge, shortEdge);
        requestLayout();
    }

    public void setTopMargin(int topMargin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only margin-capable params are changed; with plain params, or none, the call does
        // nothing. setLayoutParams makes the parent lay the view out again.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioLongEdge == 0 || ratioShortEdge == 0) {
            setMeasuredDimension(width, height);
        } else if (height >= width) {
            setMeasuredDimension(width, width * ratioLongEdge / ratioShortEdge);
        } else {
            setMeasuredDimension(height * ratioLongEdge / ratioShortEdge, height);
        }
    }
}
