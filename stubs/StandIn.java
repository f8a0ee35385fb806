/*
 * Stand-ins for the two servers that Filmo talks to and that can't be had here; neither is the
 * real service. Each serves its own data folder over HTTPS on 127.0.0.1, with a certificate signed
 * by the CA whose certificate the app ships in res/raw:
 *
 *   java stubs/StandIn.java media [folder]    https://tv.media.example:25552 from stubs/media
 *   java stubs/StandIn.java updates [folder]  https://updates.example/app/releases/ from stubs/updates
 *
 * The JVM that runs the app reaches them by -Djdk.net.hosts.file=stubs/hosts and trusts them by
 * the trust store that build/android.sh makes (see the README). Run it from the project's root.
 * The media stand-in checks the account of every player_api, movie and series request against its
 * accounts.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    public static void main(String[] args) throws Exception {
        boolean media = args.length > 0 && args[0].equals("media");
        if (!media && (args.length == 0 || !args[0].equals("updates"))) {
            System.err.println("usage: java stubs/StandIn.java media|updates [data folder]");
            System.exit(2);
        }
        Path stubs = Path.of("stubs");
        Path data = args.length > 1 ? Path.of(args[1]) : stubs.resolve(args[0]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", media ? 25552 : 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(stubs.resolve(args[0]).resolve("server.p12"))));
        if (media) {
            Properties accounts = new Properties();
            try (InputStream input = Files.newInputStream(data.resolve("accounts.properties"))) {
                accounts.load(new java.io.InputStreamReader(input, StandardCharsets.UTF_8));
            }
            server.createContext("/", exchange -> answer(exchange, () -> mediaReply(exchange, data, accounts)));
        } else {
            server.createContext("/app/releases/", exchange -> answer(exchange,
                () -> file(data, exchange.getRequestURI().getPath().substring("/app/releases/".length()))));
        }
        server.start();
        System.out.println("StandIn " + args[0] + " serving " + data.toAbsolutePath() + " on " + server.getAddress());
    }

    private static SSLContext tls(Path keys) throws Exception {
        char[] password = "filmo-stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys.toFile())) {
            store.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** A status and a body; a null body is an empty reply. */
    record Reply(int status, byte[] body, String type) {}

    interface Source {
        Reply get() throws IOException;
    }

    private static void answer(HttpExchange exchange, Source source) throws IOException {
        Reply reply;
        try {
            reply = exchange.getRequestMethod().equals("GET") ? source.get() : new Reply(405, null, null);
        } catch (IOException | RuntimeException error) {
            reply = new Reply(500, null, null);
        }
        if (reply.type() != null) exchange.getResponseHeaders().set("Content-Type", reply.type());
        byte[] body = reply.body() == null ? new byte[0] : reply.body();
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** A file under the data folder; names that leave it or don't exist are 404. */
    private static Reply file(Path data, String name) throws IOException {
        Path path = data.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(data.normalize()) || !Files.isRegularFile(path)) {
            return new Reply(404, null, null);
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
            : name.endsWith(".apk") ? "application/vnd.android.package-archive"
            : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, Files.readAllBytes(path), type);
    }

    private static Reply json(String text) {
        return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /**
     * player_api/USER/PASS gives the account object (auth 0 for a wrong password, as the real
     * server answers); player_api/USER/PASS/ACTION serves ACTION.json, or for get_vod_info and
     * get_series_info the file named by vod_id or series_id ({} for an unknown one);
     * movie|series/USER/PASS/FILE serves the media file; app/movie-credits.json the credits.
     */
    private static Reply mediaReply(HttpExchange exchange, Path data, Properties accounts) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        if (parts.length == 2 && parts[0].equals("app") && parts[1].equals("movie-credits.json")) {
            return file(data, "movie-credits.json");
        }
        if (parts.length < 3 || !(parts[0].equals("player_api") || parts[0].equals("movie") || parts[0].equals("series"))) {
            return new Reply(404, null, null);
        }
        String user = parts[1];
        boolean known = parts[2].equals(accounts.getProperty(user + ".password"));
        if (parts[0].equals("player_api") && parts.length == 3) {
            return json(known
                ? "{\"user_info\":{\"username\":\"" + user + "\",\"auth\":1,\"status\":\""
                    + accounts.getProperty(user + ".status", "Active") + "\"}}"
                : "{\"user_info\":{\"auth\":0}}");
        }
        if (!known || parts.length != 4) return new Reply(401, null, null);
        if (!parts[0].equals("player_api")) return file(data, parts[0] + "/" + parts[3]);
        String query = exchange.getRequestURI().getQuery();
        switch (parts[3]) {
            case "get_vod_streams", "get_series", "get_vod_categories", "get_series_categories":
                return file(data, parts[3] + ".json");
            case "get_vod_info", "get_series_info":
                String key = parts[3].equals("get_vod_info") ? "vod_id=" : "series_id=";
                String id = query != null && query.startsWith(key) ? query.substring(key.length()) : "";
                Reply info = id.matches("[0-9]+") ? file(data, parts[3] + "/" + id + ".json") : new Reply(404, null, null);
                return info.status() == 200 ? info : json("{}");
            default:
                return new Reply(400, null, null);
        }
    }
}
