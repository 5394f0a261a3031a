// Stand-in for FlagKit: no flag art; a plain rectangle whose colour derives from the country code.
package com.jwang123.flagkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Locale;

public final class FlagKit {
    private FlagKit() {
    }

    public static Drawable drawableWithFlag(Context context, String flagName) {
        int hash = flagName.toUpperCase(Locale.ROOT).hashCode();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb((hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF));
        float density = context.getResources().getDisplayMetrics().density;
        drawable.setSize((int) (21 * density), (int) (15 * density));
        return drawable;
    }
}
