package com.soldelin.appvpn.appsheet;

import android.graphics.drawable.Drawable;

public class AppSheetAction {
    public String packageName;
    public boolean isInstalled;
    public String name;
    public Drawable icon;

    public AppSheetAction(String packageName, boolean isInstalled, String name, Drawable icon) {
        this.packageName = packageName;
        this.isInstalled = isInstalled;
        this.name = name;
        this.icon = icon;
    }
}
