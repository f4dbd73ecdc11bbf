package com.callara;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for the episode screen's controls: the style a theme attribute names (such as
 * R.attr.toolbar_theme), a context themed with that style, and the text colour it gives.
 */
public class ThemeUtils
{
    /** The resource id the current theme's attribute refers to, or 0 when it is not set. */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are followed to the end. resourceId is 0 when the attribute resolves to a
        // plain value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemedContext(Context context, int styleId)
    {
        // The style's attributes override the context's theme, and anything it leaves unset comes
        // from the context.
        return new ContextThemeWrapper(context, styleId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context)
    {
        TypedArray colors = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // White at alpha 0xDF is used when the theme sets no primary text colour.
            return colors.getColor(0, 0xDFFFFFFF);
        } finally {
            // The TypedArray is recycled even if reading the colour throws.
            colors.recycle();
        }
    }
}
