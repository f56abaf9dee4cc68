// Stand-in for the OpenVPN library's ConfigParser (stubs/): reads a basic OpenVPN client config into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static final String INLINE_TAG = "[[INLINE]]";

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = br.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<")) {
                if (!line.endsWith(">") || line.length() < 3 || line.startsWith("</"))
                    throw new ConfigParseError("Malformed line " + lineNo + ": " + line);
                String tag = line.substring(1, line.length() - 1);
                String end = "</" + tag + ">";
                StringBuilder content = new StringBuilder();
                while (true) {
                    String inner = br.readLine();
                    if (inner == null)
                        throw new ConfigParseError("Unclosed inline block <" + tag + ">");
                    lineNo++;
                    if (inner.trim().equals(end))
                        break;
                    content.append(inner).append('\n');
                }
                add(Arrays.asList(tag, INLINE_TAG + content));
            } else {
                // Arguments are split on whitespace only, so a quoted argument containing spaces
                // becomes several words, unlike the library's parser, which honours quotes.
                add(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    private void add(List<String> args) {
        List<List<String>> list = options.get(args.get(0));
        if (list == null)
            options.put(args.get(0), list = new ArrayList<>());
        list.add(args);
    }

    private List<String> last(String option) {
        List<List<String>> list = options.get(option);
        return list == null ? null : list.get(list.size() - 1);
    }

    private String arg(String option) throws ConfigParseError {
        List<String> args = last(option);
        if (args == null)
            return null;
        if (args.size() < 2)
            throw new ConfigParseError("Option " + option + " needs an argument");
        return args.get(1);
    }

    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null)
            throw new ConfigParseError("No remote defined");
        List<String> remote = remotes.get(0);
        if (remote.size() < 2)
            throw new ConfigParseError("remote without host");

        VpnProfile vp = new VpnProfile();
        vp.mServerName = remote.get(1);
        vp.mName = remote.get(1);
        String port = remote.size() > 2 ? remote.get(2) : arg("port");
        if (port != null)
            vp.mServerPort = port;

        String proto = arg("proto");
        if (proto != null) {
            if (proto.startsWith("tcp"))
                vp.mUseUdp = false;
            else if (proto.startsWith("udp"))
                vp.mUseUdp = true;
            else
                throw new ConfigParseError("Unsupported proto " + proto);
        }
        if (options.containsKey("auth-user-pass"))
            vp.mAuthenticationType = VpnProfile.TYPE_USERPASS;

        vp.mCaFilename = arg("ca");
        vp.mClientCertFilename = arg("cert");
        vp.mClientKeyFilename = arg("key");
        vp.mTLSAuthFilename = arg("tls-auth");
        vp.mPKCS12Filename = arg("pkcs12");
        return vp;
    }
}
