package com.tencent.ados;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A route of the kind its "mode" names: "transit" or "driving".
 */
public class RouteBaseAdapter implements JsonDeserializer<RouteResult.RouteBase> {
    @Override
    public RouteResult.RouteBase deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonElement mode = json.getAsJsonObject().get("mode");
        // A missing mode becomes empty text and falls to the error below; a JSON null mode throws
        // from getAsString.
        String name = mode == null ? "" : mode.getAsString();
        if ("transit".equalsIgnoreCase(name)) {
            // Only the subtype is made here; its fields are left unset.
            return new RouteResult.TransitRoute();
        }
        if ("driving".equalsIgnoreCase(name)) {
            return new RouteResult.DrivingRoute();
        }
        throw new JsonParseException("unknown route mode: " + mode);
    }
}
