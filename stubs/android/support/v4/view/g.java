/*
 * Stand-in for the support library's menu item helper under its obfuscated name, which no
 * published library holds: b shows a menu item's action view (the refresh progress), a hides it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
