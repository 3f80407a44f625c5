package com.tencent.ados;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * A POI detail sent with its fields by name, except the coordinates, which come as a location
 * object {"lat": .., "lng": ..} like a geocode response's.
 */
public class PoiDetailAdapter implements JsonDeserializer<PoiResult.PoiDetail> {
    // Without this adapter, so that it does not call itself.
    private static final Gson PLAIN = new Gson();

    @Override
    public PoiResult.PoiDetail deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Fields are read by name first; the coordinates from "location" then overwrite latitude
        // and longitude.
        PoiResult.PoiDetail detail = PLAIN.fromJson(json, PoiResult.PoiDetail.class);
        LatLng location = context.deserialize(json.getAsJsonObject().get("location"), LatLng.class);
        // A missing or null location leaves the coordinates as the plain read set them.
        if (location != null) {
            detail.latitude = location.lat;
            detail.longitude = location.lng;
        }
        return detail;
    }
}
