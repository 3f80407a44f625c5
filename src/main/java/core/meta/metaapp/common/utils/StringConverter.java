/*
 * Converts strings into values of a requested Java type: TypeKind maps the target class to a kind,
 * and a static table maps each kind to a parser. Numeric parsers throw on malformed text, booleans
 * accept a fixed set of true words, and strings go through String.valueOf.
 */
package core.meta.metaapp.common.utils;

import java.util.HashMap;
import java.util.Map;

public class StringConverter {
    private static final Map<TypeKind, StringParser<?>> CONVERTERS = new HashMap<>();
    private static final String[] TRUE_VALUES = {"true", "t", "1", "y", "yes", "on"};

    static {
        CONVERTERS.put(TypeKind.INT8,  (StringParser<Byte>)  StringConverter::toByte);
        CONVERTERS.put(TypeKind.INT16, (StringParser<Short>) StringConverter::toShort);
        CONVERTERS.put(TypeKind.INT32, (StringParser<Integer>) StringConverter::toInt);
        CONVERTERS.put(TypeKind.INT64, (StringParser<Long>) StringConverter::toLong);
        CONVERTERS.put(TypeKind.FLT32, (StringParser<Float>) StringConverter::toFloat);
        CONVERTERS.put(TypeKind.FLT64, (StringParser<Double>) StringConverter::toDouble);
        CONVERTERS.put(TypeKind.BOOL, (StringParser<Boolean>) StringConverter::isTrueString);
        CONVERTERS.put(TypeKind.STR,   (StringParser<String>) StringConverter::toStr);
    }

    /**
     * A class that maps to OTHER has no parser, so the lookup gives null and the call throws
     * NullPointerException; parse errors reach the caller unchanged. convert("42", int.class)
     * returns the Integer 42.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(String value, Class<?> targetClass) throws Throwable {
        StringParser<?> parser = CONVERTERS.get(TypeKind.of(targetClass));
        return (T) parser.parse(value);
    }

    public interface StringParser<T> {
        T parse(String value) throws Throwable;
    }

    public static boolean isTrueString(String value) {
        // Null gives false; otherwise the match ignores case, so "YES" and "On" give true, while
        // "no" and "2" give false.
        if (value == null)
            return false;
        for (String s : TRUE_VALUES)
            if (s.equals(value.toLowerCase()))
                return true;
        return false;
    }

    public static int toInt(String value) throws Throwable {
        return Integer.parseInt(value);
    }

    private static String toStr(Object value) {
        // A null value becomes the string "null".
        return String.valueOf(value);
    }

    public static float toFloat(String value) throws Throwable {
        return Float.parseFloat(value);
    }

    public static byte toByte(String value) throws Throwable {
        return Byte.parseByte(value);
    }

    public static short toShort(String value) throws Throwable {
        return Short.parseShort(value);
    }

    public static long toLong(String value) throws Throwable {
        return Long.parseLong(value);
    }

    public static double toDouble(String value) throws Throwable {
        return Double.parseDouble(value);
    }

}
