package com.tencent.ados;

import com.google.gson.JsonParseException;

/**
 * A JSON value that a Deserializer can not read; JsonUtil turns it into a null result.
 */
public class ParseError extends JsonParseException {
    /**
     * Unchecked, as a JsonParseException, so it passes up through Gson's calls.
     */
    public ParseError(String message) {
        super(message);
    }
}
