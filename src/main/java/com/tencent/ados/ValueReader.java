package com.tencent.ados;

import com.google.gson.JsonElement;

/**
 * Reads the JSON value that a Deserializer is given.
 */
public class ValueReader {
    private final JsonElement value;

    public ValueReader(JsonElement value) {
        this.value = value;
    }

    /**
     * The value as text; a value that is an object or an array is a parse error.
     */
    public String nextString() {
        // A JSON null is not a primitive either, so it fails here as well instead of reading as
        // text.
        if (!value.isJsonPrimitive()) {
            throw new ParseError("not a plain value: " + value);
        }
        return value.getAsString();
    }
}
