// Stand-in for the app's backend: one in-process server for the account, loyalty and connect services
// (<base>SecureServices/..., <base>Service/ConnectService.svc/...), the fixed https addresses (store list,
// ProDriver balances, posters), the Posterize bundles, the image hosts and the Twitter API that twitter4j calls.
// Its store is loaded from the JSON files in stubs/standin/data and every reply is computed from it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

public final class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static Backend backend;
    private static Twitter twitter;

    /** Starts the servers once on standin.address (default 127.0.0.1): http on standin.httpPort, default 80; https on standin.httpsPort, default 443. */
    public static synchronized void start() throws Exception {
        if (backend != null) {
            return;
        }
        File data = new File(System.getProperty("standin.data", "stubs/standin/data"));
        Backend b = new Backend(data);
        twitter = new Twitter(data);
        InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.httpPort", 80)), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.httpsPort", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("standin.keystore", "target/standin.jks"))));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        backend = b;
        log("listening on http " + http.getAddress() + " and https " + https.getAddress());
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** The confirmation code last texted to this phone number, or null. */
    public static String confirmationCode(String phone) {
        return backend.codes.get(phone);
    }

    /** The account's current PIN (a forgotten PIN is replaced and texted), or null. */
    public static String pin(String phone) {
        return backend.pin(phone);
    }

    /** The push token the account last sent (sign-up or manage account), or null. */
    public static Object pushToken(String phone) {
        return backend.pushToken(phone);
    }

    /** The feedback forms received, oldest first. */
    public static List<Map<String, Object>> feedback() {
        return backend.feedback;
    }

    /** The tweets posted, oldest first. */
    public static List<Map<String, Object>> tweets() {
        return twitter.tweets;
    }

    static void log(String text) {
        System.out.println("[standin] " + text);
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String op = path.substring(path.lastIndexOf('/') + 1);
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/twitter/")) {
                twitter.handle(ex, path.substring("/twitter/".length()), body);
            } else if (path.contains("/SecureServices/AccountService.svc/") || path.contains("/SecureServices/LoyaltyService.svc/")
                    || path.endsWith("/Service/ConnectService.svc/connectappwh")) {
                Map<String, Object> reply;
                byte[] json;
                synchronized (backend) { // the reply holds live lists of the store
                    reply = backend.call(op, JSON.readValue(body, Map.class));
                    json = JSON.writeValueAsBytes(reply);
                }
                send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8", json);
            } else if (path.equals("/AllStores.json.zip")) {
                send(ex, 200, "application/zip", backend.storesZip());
            } else if (path.equals("/checkbalanceservice.ashx")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(backend.balance(q.get("_account"),
                        Integer.parseInt(q.getOrDefault("_page", "1")), Integer.parseInt(q.getOrDefault("_recsperPage", "10000")))));
            } else if (path.equals("/Service/SitecoreService.svc/getPosters")) {
                send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(backend.posters()));
            } else if (host.equals("bundles.example") && path.startsWith("/app/") && backend.bundleZip(op) != null) {
                send(ex, 200, "application/zip", backend.bundleZip(op));
            } else if (ex.getRequestMethod().equals("GET") && !host.equals("localhost") && !host.equals("bundles.example")) {
                // Any GET to a host other than localhost or bundles.example gets a generated
                // 48-pixel square PNG with a white border, never the image the real host stores,
                // and this holds even for paths a real host would answer with 404. Its colour
                // comes from the hash of host plus path, with 0x404040 OR-ed in so no channel
                // falls below 0x40, so the same address always gives the same picture and
                // different addresses mostly differ.
                send(ex, 200, "image/png", png(host + path));
            } else {
                send(ex, 404, "text/plain", ("no such address: " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Parses a query string or a form body ("a=1&b=2") into a map. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A zip of the named entries, in order. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A small square PNG whose colour is taken from the address, so different images differ. */
    private static byte[] png(String address) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(address.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, (x < 4 || y < 4 || x > 43 || y > 43) ? Color.WHITE.getRGB() : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
