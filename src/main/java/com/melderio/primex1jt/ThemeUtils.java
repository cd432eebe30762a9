package com.melderio.primex1jt;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static TypedArray obtainThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
    }

    /**
     * The theme's primary text colour, white when it sets none.
     */
    public static int getForegroundColor(TypedArray attributes) {
        return attributes.getColor(0, 0xFFFFFFFF);
    }

    /**
     * The accent colour at 40 % opacity.
     */
    public static int getInactiveColor(TypedArray attributes, int accentColor) {
        return (accentColor & 0x00FFFFFF) | 0x66000000;
    }
}
