package com.tencent.ados;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of points sent as one flat array of numbers, latitude then longitude for each point:
 * [lat, lng, lat, lng, ...].
 */
public class ListAdapter implements JsonDeserializer<List<LatLng>> {
    @Override
    public List<LatLng> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonArray numbers = json.getAsJsonArray();
        // An odd count would leave a latitude without its longitude: [39.9, 116.3, 40.0] is
        // rejected instead of dropping the last number.
        if (numbers.size() % 2 != 0) {
            throw new JsonParseException("a point needs a latitude and a longitude: " + json);
        }
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i += 2) {
            points.add(new LatLng(numbers.get(i).getAsFloat(), numbers.get(i + 1).getAsFloat()));
        }
        return points;
    }
}
