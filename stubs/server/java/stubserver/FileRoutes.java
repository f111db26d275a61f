package stubserver;

import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Multipart uploads kept in memory, served back at GET /files/<name>. */
final class FileRoutes {

    private FileRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        s.route("/upload_reference_images", req -> upload(s, st, req, "ref_image"));
        s.route("/upload_docs", req -> upload(s, st, req, "ref_doc"));

        s.routePrefix("/files/", req -> {
            String name = URLDecoder.decode(req.path.substring("/files/".length()), StandardCharsets.UTF_8);
            Store.StoredFile file = st.files.get(name);
            if (file == null) {
                StubServer.send(req.exchange, 404, "text/plain; charset=utf-8", ("No file " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.send(req.exchange, 200, file.contentType, file.data);
            }
            return StubServer.RAW_SENT;
        });
    }

    private static Object upload(StubServer s, Store st, Req req, String key) {
        st.auth(req);
        Req.Part part = req.firstFile();
        if (part == null) throw new ApiError(100, "Parameter missing: file");
        String name = storeFile(st, part);
        JsonObject data = new JsonObject();
        data.addProperty(key, req.baseUrl(s.url()) + "files/" + name);
        return StubServer.ok("File uploaded", data);
    }

    /** Stores the part under a new unique name and returns the name. */
    static String storeFile(Store st, Req.Part part) {
        String original = part.filename == null || part.filename.isEmpty() ? "file" : part.filename;
        original = original.substring(Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\')) + 1);
        String name = (st.nextId++) + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_");
        String type = part.contentType;
        if (type == null || type.isEmpty() || type.startsWith("application/octet-stream") || type.startsWith("text/plain")) {
            String guessed = URLConnection.guessContentTypeFromName(name);
            if (guessed != null) type = guessed;
        }
        st.files.put(name, new Store.StoredFile(type == null ? "application/octet-stream" : type, part.data));
        return name;
    }
}
