package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Parts for a multipart {@link ApiInterface} call: text fields and files.
 */
public class MultipartParams {

    private final HashMap<String, RequestBody> map;

    private MultipartParams(HashMap<String, RequestBody> map) {
        this.map = map;
    }

    public HashMap<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {

        private static final MediaType TEXT = MediaType.parse("text/plain");
        private static final MediaType BINARY = MediaType.parse("application/octet-stream");

        private final LinkedHashMap<String, RequestBody> map = new LinkedHashMap<>();

        /**
         * Adds a text part; a null key or value is left out.
         */
        public Builder add(String key, Object value) {
            if (key != null && value != null) {
                map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            }
            return this;
        }

        /**
         * Adds a file part named {@code key}, carrying the file's name; a null key or file is left
         * out.
         */
        public Builder addFile(String key, File file) {
            if (key != null && file != null) {
                MediaType mediaType = null;
                try {
                    String mimeType = Utils.getMimeType(file.getName());
                    if (mimeType != null) mediaType = MediaType.parse(mimeType);
                } catch (Exception ignored) {
                }
                // @PartMap writes name="<key>", so the filename attribute rides inside the key.
                map.put(key + "\"; filename=\"" + file.getName(),
                        RequestBody.create(mediaType != null ? mediaType : BINARY, file));
            }
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(new LinkedHashMap<>(map));
        }
    }
}
