/*
 * Collects HTTP request parameters in two concurrent maps, one for plain strings and one for
 * arbitrary objects, and renders them as a key=value query string. String entries are written
 * first, then object entries, which are flattened recursively: maps become key[sub], lists and
 * arrays become key[index], and sets repeat the same key for each element. addValue gathers
 * repeated values under one key in a set, which is how GeocoderRequest adds key and output. encode
 * percent-encodes the rendered string but leaves = and & intact.
 */
package com.tencent.ados;

import android.content.ContentValues;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 往http请求中加入自己的参数，例如当使用get和post方法时
 */
public class RequestParams implements Serializable {

    /**
     * 文本参数集合
     */
    protected final ConcurrentHashMap<String, String> stringParams = new ConcurrentHashMap<String, String>();

    /**
     * 对象参数集合
     */
    protected final ConcurrentHashMap<String, Object> objectParams = new ConcurrentHashMap<String, Object>();

    /**
     * The cast selects the Map constructor, and a null source leaves both maps empty.
     */
    public RequestParams() {
        this((Map<String, String>) null);
    }

    /**
     * Each entry is copied through putString, so an entry with a null key or value is skipped.
     */
    public RequestParams(Map<String, String> source) {

        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                putString(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Turns a value into a list of ContentValues that each hold one pair, recursing into compound
     * values and extending the key at each level. For example, key null and map {a=1, b=[x,y]}
     * gives a=1, b[0]=x, b[1]=y.
     */
    private List<ContentValues> flatten(String key, Object rawValue) {

        List<ContentValues> values = new LinkedList<ContentValues>();

        // compound type: Map
        if (rawValue instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) rawValue;
            List<?> keys = new ArrayList<Object>(map.keySet());
            // optional ordering of keys
            if (keys.size() > 0 && keys.get(0) instanceof Comparable<?>) {
                // Keys go into natural order when the first key is Comparable, so the output does
                // not follow the map's hash order.
                Collections.sort((List) keys);
            }
            // process nested values
            for (Object nestedKey : keys) {
                // Only String keys are kept and null values are dropped; at the top level, where
                // key is null, the nested key stands alone, and deeper levels get key[nestedKey].
                if (nestedKey instanceof String) {
                    Object nestedValue = map.get(nestedKey);
                    if (nestedValue != null) {
                        // recursion
                        values.addAll(flatten(
                                key == null ? (String) nestedKey : String.format("%s[%s]", key, nestedKey),
                                nestedValue));
                    }
                }
            }
        }

        // compound type: List
        else if (rawValue instanceof List<?>) {
            // Each element gets key[index], for example tags[0] and tags[1]; an empty list adds
            // nothing.
            List<?> list = (List<?>) rawValue;
            int listSize = list.size();
            // process list values
            for (int nestedKey = 0; nestedKey < listSize; nestedKey++) {
                // recursion
                values.addAll(flatten(String.format("%s[%d]", key, nestedKey),
                        list.get(nestedKey)));
            }
        }

        // compound type: Object[]
        else if (rawValue instanceof Object[]) {
            // Object arrays are handled like lists; primitive arrays are not Object[] and fall
            // through to the scalar branch.
            Object[] array = (Object[]) rawValue;
            int arrayLength = array.length;
            // process array values
            for (int nestedKey = 0; nestedKey < arrayLength; nestedKey++) {
                // recursion
                values.addAll(flatten(String.format("%s[%d]", key, nestedKey),
                        array[nestedKey]));
            }
        }

        else if (rawValue instanceof Set<?>) {
            // A set reuses the same key for every element, so output={json} yields output=json;
            // the order follows the set's iteration order.
            Set<?> set = (Set<?>) rawValue;
            for (Object object : set) {
                values.addAll(flatten(key, object));
            }
        }

        // scalar value
        else {
            // Any other value becomes one pair, using its toString.
            ContentValues pair = new ContentValues();
            pair.put(key, rawValue.toString());
            values.add(pair);
        }

        return values;
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        // append params
        for (Map.Entry<String, String> entry : this.stringParams.entrySet()) {
            // The builder's length decides whether an & separator is needed, so the first pair
            // gets none.
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }

        // append objectParams
        for (ContentValues pair : flatten(null, this.objectParams)) {
            if (result.length() > 0)
                result.append("&");
            // Every ContentValues built by flatten holds exactly one pair, so this loop writes a
            // single key=value. For example, objectParams {key={K}, output={json}} appends
            // key=K&output=json.
            for (Map.Entry<String, Object> entry : pair.valueSet()) {
                result.append(entry.getKey());
                result.append("=");
                result.append(entry.getValue().toString());
            }
        }
        return result.toString();
    }

    protected String encode() {
        // Uri.encode escapes keys and values but keeps = and & as they are, so the pair structure
        // survives encoding.
        return Uri.encode(toString(), "=&");
    }

    /**
     * 添加参数，key和value都不能null。注意：如果已经存在该key，则原先的对应value会被覆盖。
     *
     * @param key   参数关键字
     * @param value 参数
     */
    public void putObject(String key, Object value) {

        // A null key or value is ignored without error, which keeps nulls out of the
        // ConcurrentHashMap, since it rejects them.
        if (key != null && value != null) {
            objectParams.put(key, value);
        }
    }

    /**
     * 添加参数，key和value都不能null
     *
     * @param key   参数关键字
     * @param value 参数
     */
    public void putString(String key, String value) {

        if (key != null && value != null) {
            stringParams.put(key, value);
        }
    }

    /**
     * 添加复合类型的参数值（后边会追加，而非覆盖）。
     * 如果以前已经设置过key的值是List和Set以外的类型，则本次的value不会被加入。
     *
     * @param key   参数关键字
     * @param value 参数
     */
    public void addValue(String key, String value) {

        if (key == null || value == null)
            return;

        Object obj = objectParams.get(key);
        // A missing key starts a new HashSet, so repeated calls under one key collect distinct
        // values; duplicates collapse and insertion order is lost.
        if (obj == null) {
            obj = new HashSet<String>();
            putObject(key, obj);
        }

        if (obj instanceof List<?>) {
            ((List<String>) obj).add(value);
        } else if (obj instanceof Set<?>) {
            ((Set<String>) obj).add(value);
        }
    }
}
