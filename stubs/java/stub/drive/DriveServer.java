/*
 * Answers every request through one synchronized handler over in-memory maps that last only as
 * long as the server object, and takes file ids and upload session ids from one shared counter.
 */
package stub.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Replacement for the Drive v3 service, which only Google's own host serves: a local HTTP server
 * on 127.0.0.1 that keeps files in memory and answers what the Drive client sends. It lists the
 * first page (at most 10, id and name), creates folders, creates and updates content through
 * resumable uploads, and downloads content (alt=media). A request without a bearer token is
 * refused with 401, as Drive refuses invalid credentials.
 */
public final class DriveServer {
    private static final class Entry {
        JsonObject meta;
        byte[] content = new byte[0];
    }

    private final HttpServer server;
    private final Map<String, Entry> files = new LinkedHashMap<>();
    /** Upload session id to the id of the file whose content the PUT brings. */
    private final Map<String, String> uploads = new LinkedHashMap<>();
    private int nextId;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The root URL to give the Drive client. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any value after "Bearer " passes here, while Drive checks that the token is valid and
        // unexpired.
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, error(401, "Invalid Credentials: the request has no valid OAuth 2 access token"));
            return;
        }
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        byte[] body = readBody(ex);
        boolean upload = path.startsWith("/upload/drive/v3/files");
        String id = path.replaceFirst("^(/upload)?/drive/v3/files/?", "");

        // Unlike Drive, the list ignores query filters, fields, pageSize and pageToken, and never
        // returns a nextPageToken.
        if (method.equals("GET") && path.equals("/drive/v3/files")) {
            JsonArray list = new JsonArray();
            for (Entry e : files.values()) {
                if (list.size() == 10) break;
                JsonObject item = new JsonObject();
                item.add("id", e.meta.get("id"));
                item.add("name", e.meta.get("name"));
                list.add(item);
            }
            JsonObject page = new JsonObject();
            page.add("files", list);
            send(ex, 200, page);
        } else if (method.equals("GET") && files.containsKey(id)) {
            if (query.contains("alt=media")) {
                sendBytes(ex, 200, "application/octet-stream", files.get(id).content);
            } else {
                send(ex, 200, files.get(id).meta);
            }
        } else if (method.equals("POST") && id.isEmpty()) {
            JsonObject meta = body.length == 0 ? new JsonObject() : JsonParser.parseString(text(body)).getAsJsonObject();
            Entry entry = new Entry();
            entry.meta = meta;
            meta.addProperty("id", "f" + (++nextId));
            files.put(meta.get("id").getAsString(), entry);
            if (upload) {
                startUpload(ex, meta.get("id").getAsString());
            } else {
                send(ex, 200, meta);
            }
        } else if (method.equals("PATCH") && upload && files.containsKey(id)) {
            // The PATCH body was read but is dropped, so a rename or other metadata change is not
            // applied as Drive would apply it.
            startUpload(ex, id);
        } else if (method.equals("PUT") && upload && query.contains("upload_id=")) {
            String fileId = uploads.remove(query.replaceFirst(".*upload_id=([^&]*).*", "$1"));
            if (fileId == null || !files.containsKey(fileId)) {
                send(ex, 404, error(404, "Upload session not found"));
                return;
            }
            // Each PUT is taken as the whole content, and its session was removed above, so a
            // later Content-Range chunk gets 404 instead of being appended as in Drive's resumable
            // protocol.
            files.get(fileId).content = body;
            send(ex, 200, files.get(fileId).meta);
        } else {
            send(ex, 404, error(404, "File not found: " + id));
        }
    }

    private void startUpload(HttpExchange ex, String fileId) throws IOException {
        String session = "u" + (++nextId);
        uploads.put(session, fileId);
        ex.getResponseHeaders().add("Location",
                rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
        sendBytes(ex, 200, "application/json", new byte[0]);
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        byte[] raw = in.readAllBytes();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return gz.readAllBytes();
            }
        }
        return raw;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        sendBytes(ex, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
