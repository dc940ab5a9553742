/*
 * Stand-in for the app's web server (sign-in, session check, version lookup and APK downloads),
 * which can't be had here. It serves on 127.0.0.1 and answers from plain files in its data folder,
 * read at each request:
 *   users.txt     one user a line: mb_id|password|user_id|user_type|student name|center name|status
 *                 (status 0 is a good account; 3, 4, 5 or 6 is the refusal the server gives)
 *   versions.txt  one line each: a code (cedalauncher) or a program id (100, 8004...)=latest version
 *   apk/          the APK files, named <program id>.apk
 * Lines starting with # are skipped. Start: java stubs.WebServer <port> <data folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WebServer {

    private final HttpServer mServer;
    private final Path mData;
    private final AtomicInteger mLogins = new AtomicInteger();

    public WebServer(int port, Path data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/m/login_check.php", text(this::login));
        mServer.createContext("/m/userauthentication.php", text(this::authenticate));
        mServer.createContext("/getmobileversion.php", text(query -> version(query.get("code"))));
        mServer.createContext("/~app_LOGIN/program_link/mobile_version.php", text(query -> version(query.get("program_id"))));
        mServer.createContext("/downloads/MOBILE/", this::download);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private String login(Map<String, String> query) throws IOException {
        String[] user = user(query.get("mb_id"));
        if (user == null) {
            return "1";
        }
        if (!user[1].equals(query.get("mb_password"))) {
            return "2";
        }
        if (!user[6].equals("0")) {
            return user[6];
        }
        return String.format("ok/id=%s/type=%s/name=%s/student=%s/center=%s/log=%d",
                user[2], user[3], user[0], user[4], user[5], mLogins.incrementAndGet());
    }

    private String authenticate(Map<String, String> query) throws IOException {
        String name = query.getOrDefault("mb_id", "");
        if (name.isEmpty()) {
            return "0";
        }
        String[] user = user(name);
        return user == null ? "1" : user[6];
    }

    private String version(String key) throws IOException {
        for (String line : lines("versions.txt")) {
            String[] entry = line.split("=", 2);
            if (entry.length == 2 && entry[0].trim().equals(key)) {
                return entry[1].trim();
            }
        }
        return null;
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path apk = mData.resolve("apk").resolve(name);
        send(exchange, Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null);
    }

    private String[] user(String name) throws IOException {
        for (String line : lines("users.txt")) {
            String[] user = line.split("\\|", -1);
            if (user.length == 7 && user[0].equals(name)) {
                return user;
            }
        }
        return null;
    }

    private List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        Path path = mData.resolve(file);
        if (Files.exists(path)) {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private interface Answer {
        String answer(Map<String, String> query) throws IOException;
    }

    /** Answers a GET with the text that answer gives for its query, or 404 for null. */
    private static HttpHandler text(Answer answer) {
        return exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] field = pair.split("=", 2);
                    query.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                            field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
                }
            }
            String body = answer.answer(query);
            send(exchange, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        };
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new WebServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in web server on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
