package com.soldelin.appvpn.Realm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelin.appvpn.vpn.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stored servers and app shortcuts in the app's SQLite database.
 */
public class RealmHelper extends SQLiteOpenHelper {

    private static RealmHelper helper;

    private RealmHelper(Context context) {
        super(context, "vpn.db", null, 1);
    }

    public static void init(Context context) {
        helper = new RealmHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE servers (id INTEGER, countryCode TEXT, countryName TEXT, cityName TEXT, load INTEGER, isPaid INTEGER)");
        db.execSQL("CREATE TABLE apps (name TEXT, packageName TEXT, isInstalled INTEGER, iconResource TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void clearServers() {
        helper.getWritableDatabase().delete("servers", null, null);
    }

    public static void createServer(int id, String countryCode, String countryName, String cityName, int load, boolean isPaid) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("countryCode", countryCode);
        values.put("countryName", countryName);
        values.put("cityName", cityName);
        values.put("load", load);
        values.put("isPaid", isPaid);
        helper.getWritableDatabase().insert("servers", null, values);
    }

    public static List<Server> getServers(boolean isPaid) {
        List<Server> servers = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("servers", null, "isPaid = ?",
                new String[] {isPaid ? "1" : "0"}, null, null, null);
        while (cursor.moveToNext()) {
            Server server = new Server();
            server.id = cursor.getInt(0);
            server.countryCode = cursor.getString(1);
            server.countryName = cursor.getString(2);
            server.cityName = cursor.getString(3);
            server.load = cursor.getInt(4);
            servers.add(server);
        }
        cursor.close();
        return servers;
    }

    public static void clearApps() {
        helper.getWritableDatabase().delete("apps", null, null);
    }

    public static void createApp(String name, String packageName, boolean isInstalled, String iconResource) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("packageName", packageName);
        values.put("isInstalled", isInstalled);
        values.put("iconResource", iconResource);
        helper.getWritableDatabase().insert("apps", null, values);
    }

    public static List<App> getApps() {
        return queryApps(null, null);
    }

    public static List<App> getAppsByPackageName(String packageName) {
        return queryApps("packageName = ?", new String[] {packageName});
    }

    private static List<App> queryApps(String selection, String[] args) {
        List<App> apps = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query("apps", null, selection, args, null, null, null);
        while (cursor.moveToNext()) {
            apps.add(new App(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getString(3)));
        }
        cursor.close();
        return apps;
    }
}
