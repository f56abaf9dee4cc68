// Stand-in for the OpenVPN library's ProfileManager (stubs/): keeps profiles in memory and in files, and the last connected one in prefs.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    /**
     * The context is ignored and nothing is loaded from storage, unlike the library, which reads
     * the saved profile list here. A profile saved earlier is found only through get, which reads
     * its single file by UUID.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null)
            instance = new ProfileManager();
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile vp : profiles.values())
            if (name != null && name.equals(vp.mName))
                return vp;
        return null;
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logError("Could not save profile: " + e.getMessage());
        }
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }

    public static VpnProfile get(Context context, String uuid) {
        if (uuid == null)
            return null;
        ProfileManager pm = getInstance(context);
        VpnProfile vp = pm.profiles.get(uuid);
        if (vp != null)
            return vp;
        File f = file(context, uuid);
        if (!f.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            vp = (VpnProfile) in.readObject();
            pm.addProfile(vp);
            return vp;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            VpnStatus.logError("Could not load profile " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(LAST_CONNECTED).apply();
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }
}
