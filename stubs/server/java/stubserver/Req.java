package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: path, the query / form / multipart fields as strings, and the uploaded files. */
final class Req {

    static final class Part {
        String name, filename, contentType;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();
    final byte[] body;

    Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseUrlEncoded(query);
        body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) return;
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Matcher m = BOUNDARY.matcher(type);
            if (!m.find()) throw new ApiError(400, "Multipart boundary missing");
            parseMultipart(body, m.group(1));
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The same request with the item's fields set over its own, without files: the call another route makes for it. */
    Req(Req base, JsonObject item) {
        exchange = base.exchange;
        method = base.method;
        path = base.path;
        body = base.body;
        fields.putAll(base.fields);
        for (Map.Entry<String, JsonElement> e : item.entrySet()) fields.put(e.getKey(), e.getValue().getAsString());
    }

    String get(String key) {
        return fields.get(key);
    }

    String get(String key, String fallback) {
        String v = fields.get(key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    String require(String key) {
        String v = fields.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(100, "Parameter missing: " + key);
        return v.trim();
    }

    int getInt(String key, int fallback) {
        try {
            return (int) Double.parseDouble(fields.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    double getDouble(String key, double fallback) {
        try {
            return Double.parseDouble(fields.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The first uploaded file, whatever its field name. */
    Part firstFile() {
        return files.isEmpty() ? null : files.values().iterator().next();
    }

    /** The base URL the client used to reach this server (Host header), with a trailing slash. */
    String baseUrl(String fallback) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? fallback : "http://" + host + "/";
    }

    private void parseUrlEncoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineBreak(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headerEnd + 2;
            if (headerEnd < 0 || headerEnd > end) return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        Part part = new Part();
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                Matcher n = NAME.matcher(value);
                if (n.find()) part.name = n.group(1);
                Matcher f = FILENAME.matcher(value);
                if (f.find()) part.filename = f.group(1);
            } else if (key.equals("content-type")) {
                part.contentType = value;
            }
        }
        if (part.name == null) return;
        part.data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, end), end);
        if (part.filename != null) files.put(part.name, part);
        else fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
    }

    private static int skipLineBreak(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
