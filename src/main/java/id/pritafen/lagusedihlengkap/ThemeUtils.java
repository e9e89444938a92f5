/*
 * Resolves theme attributes to resource ids and colours. getThemeResId finds a theme resource,
 * getThemedContext wraps a context in it, and the colour getters read attributes from that themed
 * context through one shared TypedArray lookup.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the toolbar theme's colours, which the music controls take on.
 */
public final class ThemeUtils {

    /**
     * @return the resource the attribute points at, 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // yields the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The theme is laid over the context's own, so attributes it does not set come from there.
     */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getContentColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Unlike getContentColor, the caller chooses what comes back when the theme sets no secondary
     * text colour.
     */
    static int getSecondaryContentColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * A colour state list (as textColorPrimary usually is) gives its default colour.
     */
    private static int getColor(Context context, int attr, int fallback) {
        // The TypedArray is recycled in finally, so the pooled array goes back even if getColor
        // throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
