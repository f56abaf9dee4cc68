package com.soldelin.appvpn.Realm;

public class App {

    private final String name;
    private final String packageName;
    private final boolean isInstalled;
    private final String iconResource;

    App(String name, String packageName, boolean isInstalled, String iconResource) {
        this.name = name;
        this.packageName = packageName;
        this.isInstalled = isInstalled;
        this.iconResource = iconResource;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public String getIconResource() {
        return iconResource;
    }
}
