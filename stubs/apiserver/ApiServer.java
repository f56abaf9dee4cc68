// Stand-in for the VPN service's backend API (stubs/): server list, credentials/config, and a TCP login endpoint.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a local imitation of the backend. start reads a CSV of servers keyed by the first field,
 * opens a login socket on a free loopback port, then serves HTTP on the given port. GET of a path
 * ending /servers lists entries by sixth field, free or paid, as JSON. GET of vpnc.php?desiredid=N
 * issues a random user and password tied to server N, plus a config aimed at the login port. A
 * login connection sends user and password lines and gets AUTH_OK only for an issued pair whose
 * server's seventh field is ok; its bytes are then echoed back.
 */
public class ApiServer {
    private final Map<Integer, String[]> servers = new LinkedHashMap<>();
    private final Map<String, Integer> creds = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ServerSocket login;

    public static ApiServer start(int port, File data) throws IOException {
        ApiServer s = new ApiServer();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            s.servers.put(Integer.parseInt(f[0].trim()), f);
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.login = new ServerSocket(0, 50, lo);
        s.http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(ApiServer::daemon);
        Thread t = daemon(s.http::start); // dispatcher thread inherits daemon status
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        daemon(s::acceptLoop);
        return s;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v2/"; }

    public void stop() {
        http.stop(0);
        try { login.close(); } catch (IOException ignored) {}
    }

    private static String q(String s) {
        return "\"" + s.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String serversJson(String tier) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (String[] f : servers.values())
            if (f[5].trim().equals(tier))
                j.add("{\"id\":" + f[0].trim() + ",\"countryCode\":" + q(f[1]) + ",\"countryName\":" + q(f[2])
                        + ",\"cityName\":" + q(f[3]) + ",\"load\":" + f[4].trim() + "}");
        return j.toString();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private String vpnc(String query) {
        String id = "";
        if (query != null)
            for (String p : query.split("&"))
                if (p.startsWith("desiredid=")) id = p.substring(10);
        Integer n = null;
        try { n = Integer.valueOf(id); } catch (NumberFormatException ignored) {}
        if (n == null || !servers.containsKey(n)) return "VPNError:unknown server " + id.replace("#", "");
        String user = "u" + hex(4), pass = hex(8);
        creds.put(user + "\n" + pass, n);
        return "VPNUser:" + user + "#VPNPassword:" + pass + "#VPNConfig:" + String.join("<br>", "client", "dev tun",
                "proto tcp", "remote 127.0.0.1 " + login.getLocalPort(), "auth-user-pass", "verb 3");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "text/plain", body;
        int code = 200;
        if (!"GET".equals(ex.getRequestMethod())) { code = 404; body = "not found"; }
        else if (path.endsWith("/servers")) {
            type = "application/json";
            body = "{\"freeServers\":" + serversJson("free") + ",\"paidServers\":" + serversJson("paid") + "}";
        } else if (path.endsWith("/vpnc.php")) body = vpnc(ex.getRequestURI().getRawQuery());
        else { code = 404; body = "not found"; }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private void acceptLoop() {
        while (!login.isClosed()) {
            try {
                Socket c = login.accept();
                daemon(() -> serve(c));
            } catch (IOException e) { return; }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return null;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String user = readLine(in), pass = readLine(in);
            Integer id = user == null || pass == null ? null : creds.get(user + "\n" + pass);
            boolean ok = id != null && servers.get(id)[6].trim().equals("ok");
            out.write((ok ? "AUTH_OK\n" : "AUTH_FAILED\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!ok) return;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/apiserver/servers.csv"));
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
