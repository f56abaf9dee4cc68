// Stand-in for the OpenVPN library's CommonUtils (stubs/): embeds referenced files, names profiles, shows simple dialogs.
package de.blinkt.openvpn.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import de.blinkt.openvpn.VpnProfile;

/**
 * Inlines a file's contents after the inline tag, optionally as base64, leaving null,
 * already-inline or unreadable names as given; picks a profile name by appending 1, 2, and so on
 * until unused.
 */
public class CommonUtils {
    public static String embedFile(String filename) {
        return embedFile(filename, false);
    }

    public static String embedFile(String filename, boolean base64) {
        if (filename == null || filename.startsWith(ConfigParser.INLINE_TAG))
            return filename;
        try (InputStream in = new FileInputStream(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            byte[] data = out.toByteArray();
            return ConfigParser.INLINE_TAG
                    + (base64 ? Base64.encodeToString(data, Base64.NO_WRAP) : new String(data, "UTF-8"));
        } catch (IOException e) {
            VpnStatus.logError("Could not embed " + filename + ": " + e.getMessage());
            return filename;
        }
    }

    public static void setUniqueProfileName(Context context, ProfileManager pm, VpnProfile profile) {
        String base = profile.mName == null ? "converted Profile" : profile.mName;
        String name = base;
        for (int i = 1; pm.getProfileByName(name) != null; i++)
            name = base + " " + i;
        profile.mName = name;
    }

    public static void showDialog(Context context, String title, String message, int iconRes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
