package com.soldelin.appvpn.appsheet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.soldelin.appvpn.Realm.App;
import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.utils.AppUtils;
import com.soldelin.appvpn.utils.ShareUtils;
import com.soldelin.zenvpn.R;

import java.util.ArrayList;
import java.util.List;

public class VPNSheetActionsBuilder {
    private Context context;

    public VPNSheetActionsBuilder setupCopy(Context context) {
        this.context = context;
        return this;
    }

    public List<AppSheetAction> getShareActions() {
        List<AppSheetAction> actions = new ArrayList<>();
        Resources res = context.getResources();
        for (App app : RealmHelper.getApps()) {
            String packageName = app.getPackageName();
            boolean installed = isInstalled(packageName);
            Drawable icon = installed ? AppUtils.getIconFromPackageName(context, packageName)
                    : storedIcon(res, app);
            actions.add(new AppSheetAction(packageName, installed, app.getName(), icon));
        }
        actions.add(new AppSheetAction(null, false, context.getString(R.string.add_app_action),
                ContextCompat.getDrawable(context, R.drawable.ic_add_app)));
        return actions;
    }

    private boolean isInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return packageName != null && pm.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Drawable storedIcon(Resources res, App app) {
        String pkg = context.getPackageName();
        String iconName = app.getIconResource();
        int id = iconName == null ? 0 : res.getIdentifier(iconName, "drawable", pkg);
        if (id == 0) {
            id = res.getIdentifier(ShareUtils.getIconByPackageName(res, app.getPackageName()),
                    "drawable", pkg);
        }
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }
}
