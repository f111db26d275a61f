package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Form or query fields for an {@link ApiInterface} call; every value is sent as its text form.
 */
public class CommonParams {

    private final HashMap<String, String> map;

    private CommonParams(HashMap<String, String> map) {
        this.map = map;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public static class Builder {

        private final LinkedHashMap<String, String> map = new LinkedHashMap<>();

        /**
         * Adds a field; a null key or value is left out.
         */
        public Builder add(String key, Object value) {
            if (key != null && value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(new LinkedHashMap<>(map));
        }
    }
}
