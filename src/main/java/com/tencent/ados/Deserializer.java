package com.tencent.ados;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Turns one JSON value, read through a ValueReader, into an object of the type it is registered
 * for with the JSON engine (see JsonUtil).
 */
public interface Deserializer extends JsonDeserializer<Object> {
    Object deserialize(ValueReader reader, Type type, ValueContext context) throws ParseError;

    /**
     * Each Gson call gets a fresh reader and context, so nothing carries over from one value to
     * the next.
     */
    @Override
    default Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return deserialize(new ValueReader(json), type, new ValueContext());
    }
}
