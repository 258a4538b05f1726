package com.miritix.luckydube;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The label that stands for the app when there is no track to name, as in "Listening to ...".
 */
final class TrackLabels {

    private TrackLabels() {
    }

    /** The theme's primary colour. */
    static int defaultColor(Context context) {
        // Gives -1 when the theme has no colorPrimary colour.
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, shown in the given colour where the text keeps its styling. */
    static CharSequence defaultLabel(Context context, int color) {
        SpannableString label = new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        // The span covers the whole name; EXCLUSIVE_EXCLUSIVE leaves text added at either end
        // uncoloured.
        label.setSpan(new ForegroundColorSpan(color), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }
}
