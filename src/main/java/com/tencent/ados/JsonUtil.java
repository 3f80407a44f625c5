/*
 * Parses JSON into a given class with Gson, using custom adapters for LatLng lists, POI details,
 * route bases, route locations and range pairs. An empty string, a null class or a parse error
 * each give null.
 */
package com.tencent.ados;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }

        T object = null;
        // A new builder and Gson instance are made on every call, so the adapters are registered
        // again each time.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(new TypeToken<List<LatLng>>() {
        }.getType(),
                new ListAdapter());

        builder.registerTypeAdapter(PoiResult.PoiDetail.class,
                new PoiDetailAdapter());
        builder.registerTypeAdapter(RouteResult.RouteBase.class,
                new RouteBaseAdapter());
        builder.registerTypeAdapter(RouteResult.RouteLocation.class,
                new RouteLocationAdapter());
        builder.registerTypeAdapter(Ranges.RangePair.class, new RangeDeserializer());

        Gson parser = builder.create();
        try {
            object = parser.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            Logger.log(e.toString());
            object = null;
        }

        return object;
    }

}
