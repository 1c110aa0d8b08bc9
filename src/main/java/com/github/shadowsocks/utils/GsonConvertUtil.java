/*
 * Parses JSON from a stream reader into any Type, generic ones included, using one Gson that is
 * built once and reused for every call.
 */
package com.github.shadowsocks.utils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;

/**
 * Gson parsing for the network converters, all through one shared Gson instance.
 */
public class GsonConvertUtil {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(JsonReader reader, Type type) {
        return GSON.fromJson(reader, type);
    }
}
