package com.melderio.primex1jt;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the application label from the manifest.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getPackageName();
    }
}
