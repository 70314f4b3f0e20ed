/*
 * Opens a URL in the app's browser page. openUrl takes the url before the title, while
 * AIntent.startBrowser takes the title first, so the order is swapped here.
 */
package com.bravivio.fengqiao.utils;

import android.content.Context;

import com.bravivio.android.base.AIntent;

public class AppUtils {

    /**
     * 在应用的浏览器页面中打开网址
     */
    public static void openUrl(Context context, String url, String title) {
        AIntent.startBrowser(context, title, url);
    }
}
