package com.soldelin.appvpn;

import android.app.Application;
import android.widget.RelativeLayout;

import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.pref.Prefs;

public class VPNApplication extends Application {

    public static RelativeLayout adView;

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        RealmHelper.init(this);
    }
}
