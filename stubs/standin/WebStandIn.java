// Stand-in for the two web services that the app calls and that can't be had here, listening on
// 127.0.0.1 (stubs/hosts points their names at this machine):
// - the short-link service (ShareTask, https://clck.ru) on port 443 over TLS: GET /--?url=U answers
//   a short link https://clck.ru/<code> made for U, and GET /<code> redirects to U;
// - the promo host (PromoAppLoaderTask, http://promo-host.example) on port 80: /crosspromo/<file>
//   serves stubs/crosspromo/<file> (apps.json and the apps' icons), 404 for anything else.
// The build makes its TLS key, target/standin.p12, with keytool.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStandIn {

    /** The URLs that short links stand for; a link's code is its index in base 36. */
    private static final ArrayList<String> urls = new ArrayList<>();

    private WebStandIn() {
    }

    /** Starts both services once for the whole JVM (a JVM property, since each sandbox has its own statics). */
    public static synchronized void start() throws Exception {
        if (Boolean.getBoolean("standin.started")) {
            return;
        }
        HttpsServer shortLinks = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        shortLinks.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        shortLinks.createContext("/", WebStandIn::shortLink);
        shortLinks.start();

        HttpServer promoHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        promoHost.createContext("/", WebStandIn::promoFile);
        promoHost.start();
        System.setProperty("standin.started", "true");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void shortLink(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/--") && query != null && query.startsWith("url=")) {
            String url = URLDecoder.decode(query.substring("url=".length()), StandardCharsets.UTF_8);
            int index;
            synchronized (urls) {
                index = urls.indexOf(url);
                if (index < 0) {
                    urls.add(url);
                    index = urls.size() - 1;
                }
            }
            send(exchange, 200, ("https://clck.ru/" + Integer.toString(index, 36) + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String url = null;
        try {
            int index = Integer.parseInt(path.substring(1), 36);
            synchronized (urls) {
                url = index >= 0 && index < urls.size() ? urls.get(index) : null;
            }
        } catch (NumberFormatException e) {
            // not a code of ours
        }
        if (url == null) {
            send(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Location", url);
            send(exchange, 302, new byte[0]);
        }
    }

    private static void promoFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File("stubs/crosspromo", path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith("/crosspromo/") && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
