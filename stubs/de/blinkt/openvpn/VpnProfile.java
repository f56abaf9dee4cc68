// Stand-in for the OpenVPN library's VpnProfile (stubs/): a serializable connection profile with a basic sanity check.
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_USERPASS = 1;

    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mUsername;
    public String mPassword;
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    public UUID mUuid;

    public VpnProfile() {
        mUuid = UUID.randomUUID();
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /**
     * Checks only for a server name and, with user/pass auth, both credentials. The library's
     * check covers far more of the profile.
     */
    public int checkProfile(Context context) {
        if (isEmpty(mServerName))
            return R.string.no_remote_defined;
        if (mAuthenticationType == TYPE_USERPASS && (isEmpty(mUsername) || isEmpty(mPassword)))
            return R.string.error_empty_username;
        return R.string.no_error_found;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
