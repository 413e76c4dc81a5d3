/*
 * Stand-in for the app maker's config server, written for this project. The app fetches its config,
 * the config's meta file and the site parse logic over HTTPS from three hosts
 * (appconfig.example, config.example, config.appserver.example). This small HTTPS server answers
 * them on 127.0.0.1:443 with the files under stubs/configserver/files/<host>/<path>; the hosts file
 * stubs/configserver/hosts points those names at this machine and stubs/configserver/configserver.p12
 * is both its key and the client's trust store (see the pom's surefire argLine and the README).
 */
package configserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

    public static final String DIR = "stubs/configserver";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Serves the files of stubs/configserver/files on the given port of 127.0.0.1 until stopped.
     */
    public static HttpsServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "configserver.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            File file = new File(new File(DIR, "files/" + host), exchange.getRequestURI().getPath());
            boolean found = !exchange.getRequestURI().getPath().contains("..") && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("config server stand-in listening on 127.0.0.1");
    }
}
