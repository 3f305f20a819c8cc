/*
 * Static helpers; every colour lookup goes through getTextColor, which reads one attribute from a
 * styled array and returns a fallback when it holds no colour.
 */
package com.dev.app.najwa.karam;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id an attribute of the theme refers to, or 0 when it is not set. */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are not followed: a set resourceId is returned, else the raw data, and 0 when
        // the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
    }

    /** A context carrying the given theme (an overlay such as the toolbar's). */
    public static Context themeFor(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed)
    {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int fallback)
    {
        return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour value of an attribute of the theme. */
    public static int resolveColor(Context context, int attr)
    {
        // Uses the same fallback as the primary text colour when the attribute holds no colour.
        return getTextColor(context, attr, 0xDFFFFFFF);
    }

    private static int getTextColor(Context context, int attr, int fallback)
    {
        // A one-entry array, so the colour is read at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            // Recycled in finally, so the array is released even if getColor throws.
            a.recycle();
        }
    }
}
