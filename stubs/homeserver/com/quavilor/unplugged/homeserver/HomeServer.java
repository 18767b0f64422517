/*
 * Stand-in for the home server the app syncs its databases with. It serves a folder holding a
 * sub-folder per database, to one account (HTTP Basic auth). Run it on its own with
 *   java HomeServer.java <port> <folder> <user> <password>
 * GET /unpws.unp/databases       the database paths, a line each
 * GET /<db>/files                the names of the database's files, a line each
 * GET /<db>/attachments          the names in its $attachments folder, a line each
 * GET /<db>/$attachments/<name>  that attachment, as it is
 * GET /<db>/<file>               that file
 * Text bodies go out gzipped, then base64, as X-TMS-Encoding says.
 */
package com.quavilor.unplugged.homeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Listens on the loopback address only and answers 401 unless the Authorization header matches the
 * one built from the given account exactly. A path splits into a database and the rest. An unknown
 * database, an empty rest or one containing ".." gives 404. Lists are sorted names, one per line,
 * and are always gzipped and then base64-encoded. Other text files are encoded the same way, but
 * attachments and the 401 and 404 replies are sent as they are.
 */
public final class HomeServer {
    private HomeServer() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Home server on port " + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, final File folder, String user, String password) throws IOException {
        final String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"home\"");
                    send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8), false);
                } else {
                    serve(exchange, folder);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String[] parts = URI.create(exchange.getRequestURI().getRawPath()).getPath().substring(1).split("/", 2);
        File db = new File(folder, parts[0]);
        String rest = parts.length > 1 ? parts[1] : "";
        if ("unpws.unp".equals(parts[0]) && "databases".equals(rest)) {
            sendList(exchange, folder.listFiles(File::isDirectory));
        } else if (!db.isDirectory() || rest.isEmpty() || rest.contains("..")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
        } else if ("files".equals(rest)) {
            sendList(exchange, db.listFiles(File::isFile));
        } else if ("attachments".equals(rest)) {
            sendList(exchange, new File(db, "$attachments").listFiles(File::isFile));
        } else {
            File file = new File(db, rest);
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) {
                type = "text/plain";
            }
            send(exchange, 200, type, Files.readAllBytes(file.toPath()), !rest.startsWith("$attachments/"));
        }
    }

    private static void sendList(HttpExchange exchange, File[] files) throws IOException {
        StringBuilder body = new StringBuilder();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                body.append(f.getName()).append('\n');
            }
        }
        send(exchange, 200, "text/plain", body.toString().getBytes(StandardCharsets.UTF_8), true);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean encode) throws IOException {
        if (encode && type.startsWith("text/")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = Base64.getEncoder().encode(zipped.toByteArray());
            exchange.getResponseHeaders().set("X-TMS-Encoding", "gzip, base64");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
