package com.tencent.ados;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A route's ends sent as "lat,lng" texts: {"origin": "39.9,116.3", "destination": "..."}.
 */
public class RouteLocationAdapter implements JsonDeserializer<RouteResult.RouteLocation> {
    @Override
    public RouteResult.RouteLocation deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        RouteResult.RouteLocation location = new RouteResult.RouteLocation();
        location.origin = point(object.get("origin"));
        location.destination = point(object.get("destination"));
        return location;
    }

    private static LatLng point(JsonElement value) {
        if (value == null) {
            return null;
        }
        // split drops trailing empty strings, so "39.9," gives one part and is rejected.
        String[] parts = value.getAsString().split(",");
        if (parts.length != 2) {
            throw new JsonParseException("not a lat,lng pair: " + value);
        }
        // Float.parseFloat trims spaces, so "39.9, 116.3" still parses; a non-number throws
        // NumberFormatException, not JsonParseException.
        return new LatLng(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
    }
}
