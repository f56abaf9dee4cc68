package com.soldelin.appvpn.utils;

import android.content.res.Resources;

public class ShareUtils {
    public static String getIconByPackageName(Resources res, String packageName) {
        return "ic_app_placeholder";
    }
}
