/*
 * Lottie value callback that tints animation layers: each request returns a SRC_ATOP filter in the
 * icon_tint colour, so shapes keep their alpha but take that colour.
 */
package app.camera;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import res.Colors;

public class ColorFilterProvider implements SimpleLottieValueCallback<ColorFilter> {
    public final CardScanFragment fragment;

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> iconInfo) {
        // requireContext throws when the fragment is detached, so this only works while it is
        // attached.
        int color = ContextCompat.getColor(fragment.requireContext(), Colors.icon_tint);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilterProvider(CardScanFragment fragment) {
        this.fragment = fragment;
    }
}
