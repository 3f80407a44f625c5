/*
 * Turns a comma-separated string of four numbers into a pair of FloatRanges: values 0–1 form the
 * first range and 2–3 the second, so "0,1,2.5,3" gives (0,1) and (2.5,3).
 */
package com.tencent.ados;

import android.text.TextUtils;

import java.lang.reflect.Type;

public class RangeDeserializer implements Deserializer {

    @Override
    public Ranges.RangePair deserialize(ValueReader reader, Type type, ValueContext context) throws ParseError {
        Ranges.RangePair pair = new Ranges.RangePair();
        String string = reader.nextString();
        // Empty input, or any count of parts other than four, returns null.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String[] split = string.split(",");
        if (split.length != 4) {
            return null;
        }
        pair.first = new FloatRange(Float.valueOf(split[0]), Float.valueOf(split[1]));
        pair.second = new FloatRange(Float.valueOf(split[2]), Float.valueOf(split[3]));
        return pair;
    }
}
