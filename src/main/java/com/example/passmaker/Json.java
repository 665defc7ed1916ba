/*
 * The little JSON that CloudLink needs, done by Gson: quoting a string for a hand-built body, and
 * reading a reply object into plain maps, lists, strings, numbers and booleans.
 */
package com.example.passmaker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class Json {

    private static final Gson GSON = new Gson();

    private Json() {
    }

    /** The string as a JSON string literal, quotes included. */
    static String quote(String s) {
        return GSON.toJson(s);
    }

    /** A JSON object as a map; numbers come back as Number, arrays as List, objects as Map. */
    static Map<String, Object> parseObject(String text) {
        Map<String, Object> map = GSON.fromJson(text, new TypeToken<Map<String, Object>>() { }.getType());
        // Gson gives null for an empty body; anything that isn't an object has already thrown.
        if (map == null) throw new IllegalArgumentException("Not a JSON object");
        return map;
    }
}
