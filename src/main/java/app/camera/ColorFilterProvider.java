package app.camera;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import callback.CallbackInfo;
import callback.ColorFilterCallback;
import res.Colors;

/**
 * Tints icons with the icon_tint color; SRC_ATOP recolors the opaque pixels and keeps their alpha.
 */
public class ColorFilterProvider implements ColorFilterCallback {
    public final CameraFragment fragment;

    @Override
    public Object createColorFilter(CallbackInfo iconInfo) {
        // The color is resolved again on each call.
        int color = ContextCompat.getColor(fragment.m1(), Colors.icon_tint);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilterProvider(CameraFragment fragment) {
        this.fragment = fragment;
    }
}
