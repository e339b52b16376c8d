/*
 * Turns JSON text or a UTF-8 stream into objects with one shared Gson instance. The Type overloads
 * handle generic types, are package-private, and return Object for the caller to cast.
 */
package com.quadarix.core;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public final class MPJsonParser {
    private static final Gson gson = new Gson();

    private MPJsonParser() {
    }

    public static <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    static Object parse(String json, Type type) {
        return gson.fromJson(json, type);
    }

    static Object parse(InputStream in, Type type) {
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }
}
