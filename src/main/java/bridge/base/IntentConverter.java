/*
 * Copies an object's non-static fields into Intent extras and back, using each field's name as the
 * extra key. pack walks the class and then each superclass up to Object, writing only primitive,
 * boxed, String and CharSequence fields. unpack walks the same chain, reads each field's name from
 * the extras and sets the field, passing String values through StringConverter when the field's
 * type differs. Errors are printed or logged per field and never thrown, so both methods always
 * return their Intent or output object, possibly only partly filled.
 */
package bridge.base;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.ados.AppLog;

import core.meta.metaapp.common.utils.StringConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class IntentConverter {

    /**
     * A null model throws inside the try, so an empty Intent is returned.
     */
    public static <T> Intent pack(T model) {
        Intent intent = new Intent();
        try {
            putFields(intent, model.getClass(), model);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Fields are filled in place on out, which is also returned; a null intent is caught and out
     * comes back unchanged.
     */
    public static <T> T unpack(Intent intent, T out) {
        try {
            Bundle bundle = intent.getExtras();
            getFields(bundle, out.getClass(), out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return out;
    }

    private static <T> void putFields(Intent intent, Class<?> clazz, T p) {
        try {
            Field[] fs = clazz.getDeclaredFields();
            for (Field f : fs) {
                // Static fields are skipped, so constants are never written as extras.
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Class<?> type = f.getType();
                    // A null boxed value makes the unboxing throw; the catch below skips that
                    // field and the loop continues with the rest.
                    if (type == int.class || type == Integer.class) {
                        intent.putExtra(f.getName(), ((Integer) f.get(p)).intValue());
                    } else if (type == float.class || type == Float.class) {
                        intent.putExtra(f.getName(), ((Float) f.get(p)).floatValue());
                    } else if (type == boolean.class || type == Boolean.class) {
                        intent.putExtra(f.getName(), ((Boolean) f.get(p)).booleanValue());
                    } else if (type == byte.class || type == Byte.class) {
                        intent.putExtra(f.getName(), ((Byte) f.get(p)).byteValue());
                    } else if (type == char.class || type == Character.class) {
                        intent.putExtra(f.getName(), ((Character) f.get(p)).charValue());
                    } else if (type == short.class || type == Short.class) {
                        intent.putExtra(f.getName(), ((Short) f.get(p)).shortValue());
                    } else if (type == long.class || type == Long.class) {
                        intent.putExtra(f.getName(), ((Long) f.get(p)).longValue());
                    } else if (type == double.class || type == Double.class) {
                        intent.putExtra(f.getName(), ((Double) f.get(p)).doubleValue());
                    } else if (type == String.class) {
                        intent.putExtra(f.getName(), (String) f.get(p));
                    } else if (type == CharSequence.class) {
                        intent.putExtra(f.getName(), (CharSequence) f.get(p));
                    } else {
                        AppLog.log("IntentConvert", "not supported type " + type.getSimpleName() + " for " + p + "->" + f.getName());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Recurses until Object. A superclass field with the same name as a subclass field is
            // written later, so its value replaces the subclass value under the shared key.
            if (clazz != Object.class) {
                putFields(intent, clazz.getSuperclass(), p);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private static <T> void getFields(Bundle bundle, Class<?> cls, T obj) {
        try {
            // With no extras there is nothing to copy, so out keeps all its current values.
            if (bundle == null) {
                AppLog.log("IntentConvert", "bundle is null");
                return;
            }
            Field[] fields = cls.getDeclaredFields();
            for (Field f : fields) {
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    continue; //filter static field
                }
                try {
                    Object val = bundle.get(f.getName());
                    // A missing key, or an extra stored as null, leaves the field unchanged.
                    if (val != null) {
                        f.setAccessible(true);
                        // Compares exact classes, so an int field never equals the Integer stored
                        // in the bundle; that case reaches the set in the else branch, which
                        // unboxes the Integer into the int.
                        if (f.getType() != val.getClass()) {
                            if (val instanceof String) {
                                // A String extra for a non-String field, such as "42" for an int
                                // field, is passed to StringConverter with the field type, and its
                                // result is set below.
                                val = StringConverter.convert((String) val, f.getType());
                            } else {
                                // unknown case go to try-catch
                                try {
                                    f.set(obj, val);
                                } catch (Throwable t) {
                                    AppLog.log("IntentConvert", "can not convert", f.getName(), f.getType(), val.getClass(),
                                            t.toString());
                                }
                                // Skips the final set, which has just been tried.
                                continue;
                            }
                        }
                        f.set(obj, val);
                    }
                } catch (Throwable t) {
                    AppLog.log("IntentConvert", f.getName(), t);
                    t.printStackTrace();
                }
            }

            // Inherited fields come back too, mirroring putFields.
            if (cls != Object.class) {
                // A superclass field with the same name as a subclass field reads the same extra,
                // so both fields get one value.
                getFields(bundle, cls.getSuperclass(), obj);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
