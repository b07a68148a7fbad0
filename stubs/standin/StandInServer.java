/*
 * Stand-in for the two servers that the code names: analysis.pgsdk.example (the Unity plug-in's
 * login and game-over logs) and sdk.example (the SDK library's event logs, guest login, payment
 * status and delivered orders), and for an ad host that serves a plain image under /ads/ for the
 * ad screen. One HTTP server on loopback, and the same over HTTPS behind a CONNECT tunnel with a
 * certificate for sdk.example that keytool makes for this run; sdk.example's paths, /sdk/, are
 * served over HTTPS only. proxyHere() points the JVM's proxy settings (http.proxyHost,
 * https.proxyHost and their ports) at them and has HTTPS trust that certificate, so the code
 * keeps its URLs. It keeps each
 * request it is sent, checks the login flag and the guest sign against the app key it is given,
 * answers payment status unpaid unless markPaid was called for the order, and records the
 * delivered orders.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ServerSocket tunnel;
    private final String appKey;
    private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, String> loginKeys = new HashMap<String, String>();
    private final Set<String> paid = new LinkedHashSet<String>();
    private final Set<String> delivered = new LinkedHashSet<String>();

    /** What the open-game log's reply tells the SDK: "0" switches that log off. */
    public volatile String isNeedOnlineLog = "1";
    public volatile String isNeedUpgradeLog = "1";

    public StandInServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "stand-in CONNECT");
        accept.setDaemon(true);
        accept.start();
    }

    /** Points the JVM's proxy settings at this server, and has HTTPS trust its certificate. */
    public void proxyHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** A key and a certificate for sdk.example made by keytool, once a run, trusted by itself. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            store.deleteOnExit();
            char[] password = "standin".toCharArray();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storepass", "standin", "-alias", "sdk", "-keyalg", "EC",
                        "-dname", "CN=sdk.example", "-ext", "SAN=dns:sdk.example", "-validity", "7")
                        .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), "UTF-8");
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** Answers each CONNECT with 200, then relays the connection to the HTTPS server. */
    private void acceptTunnels() {
        while (true) {
            final Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return;
            }
            Thread relay = new Thread(() -> relay(client), "stand-in tunnel");
            relay.setDaemon(true);
            relay.start();
        }
    }

    private void relay(Socket client) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "stand-in tunnel up");
            up.setDaemon(true);
            up.start();
            to.getInputStream().transferTo(from.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** The parameters of each request sent to that path, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = received.get(path);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(list);
    }

    public synchronized void markPaid(String order) {
        paid.add(order);
    }

    public synchronized Set<String> delivered() {
        return new LinkedHashSet<String>(delivered);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/ads/")) {
            BufferedImage image = new BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(30, 90, 200));
            graphics.fillRect(0, 0, 320, 100);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            respond(exchange, 200, png.toByteArray());
            return;
        }
        if (path.startsWith("/sdk/") && !(exchange instanceof HttpsExchange)) {
            respond(exchange, 403, "sdk.example serves HTTPS only".getBytes("UTF-8"));
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> params = new LinkedHashMap<String, String>(query);
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        String reply;
        int status = 200;
        try {
            synchronized (this) {
                if (!received.containsKey(path)) {
                    received.put(path, new ArrayList<Map<String, String>>());
                }
                received.get(path).add(params);
                reply = answer(path, query, params);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (reply == null) {
            status = 404;
            reply = "Not Found";
        }
        respond(exchange, status, reply.getBytes("UTF-8"));
    }

    private static void respond(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> query, Map<String, String> params) throws JSONException {
        if (path.equals("/api/log_login.php") || path.equals("/api/log_gameover.php")) {
            String clientType = path.equals("/api/log_login.php") ? params.get("client_type") : "";
            String flag = md5(params.get("game_id") + appKey + params.get("ssid") + params.get("device_id") + clientType);
            return flag.equals(params.get("flag")) ? "ok" : "flag error";
        }
        if (path.startsWith("/sdk/log/")) {
            String msg = "";
            if (path.equals("/sdk/log/open_game_log/")) {
                msg = new JSONObject().put("isNeedOnlineLog", isNeedOnlineLog)
                        .put("isNeedUpgradeLog", isNeedUpgradeLog).toString();
            }
            return reply("0", msg);
        }
        if (path.equals("/sdk/guest_register_login/")) {
            return guestLogin(query);
        }
        if (path.equals("/sdk/pay/search_status/")) {
            JSONArray orders = new JSONArray();
            boolean anyPaid = false;
            for (String order : params.get("callback").split("\\|")) {
                boolean isPaid = paid.contains(order);
                anyPaid |= isPaid;
                orders.put(new JSONObject().put("callback", order).put("result", isPaid ? "1" : "0"));
            }
            return anyPaid ? reply("0", orders.toString()) : reply("1", "unpaid");
        }
        if (path.equals("/sdk/pay/notify_status/")) {
            Collections.addAll(delivered, params.get("callback").split("\\|"));
            return reply("0", "");
        }
        return null;
    }

    /** Checks the sign as the SDK makes it, then logs the guest in, or registers a new one. */
    private String guestLogin(Map<String, String> query) throws JSONException {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        Collections.sort(pairs);
        StringBuilder signed = new StringBuilder();
        for (String pair : pairs) {
            signed.append(pair).append('&');
        }
        if (!md5(signed + appKey).equals(query.get("sign"))) {
            return reply("1", "sign error");
        }
        String openId = query.get("open_id");
        if (openId == null || !loginKeys.containsKey(openId) || !loginKeys.get(openId).equals(query.get("login_key"))) {
            openId = "guest" + (loginKeys.size() + 1);
            loginKeys.put(openId, UUID.randomUUID().toString());
        }
        Set<String> pending = new LinkedHashSet<String>(paid);
        pending.removeAll(delivered);
        JSONObject guest = new JSONObject()
                .put("open_id", openId)
                .put("token", UUID.randomUUID().toString())
                .put("login_key", loginKeys.get(openId))
                .put("is_need_check_order", "1")
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L))
                .put("order_list", String.join("|", pending))
                .put("nickname", openId)
                .put("game_user_id", openId.substring("guest".length()));
        return reply("0", guest.toString());
    }

    private static String reply(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
