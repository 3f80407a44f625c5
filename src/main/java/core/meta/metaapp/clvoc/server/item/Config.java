/*
 * Typed key-value settings that can be sent across processes as a Parcelable. ConfigKeys.register
 * hands out int keys together with a type code, and setValue converts any incoming value to that
 * key's type before storing it. The static set and get choose between this process's own instance
 * and the copy reached through MetaCore, depending on the USE_LOCAL_CONFIG flag. writeToParcel and
 * readFromParcel use a versioned layout of key, type byte and value, and reading goes back through
 * setValue, so each value is converted again on arrival.
 */
package core.meta.metaapp.clvoc.server.item;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.ados.AppLog;
import com.tencent.ados.AppContextHolder.AppSettings;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.base.ParcelableFile;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置.
 */
public class Config extends ParcelableFile {
    /**
     * Registered when the class loads. Because lastKey starts at 0, the first registration gets id
     * 1. Type 6 makes it a boolean, and init sets it to true.
     */
    public static final int IS_STREAMING_APK = ConfigKeys.register("IS_STREAMING_APK", 6);
    /**
     * Guards the lazy creation of instance, so concurrent callers of local() share a single
     * object.
     */
    private static final Object lock = new Object();
    private static Config instance = null;

    /**
     * 配置项注册表.
     */
    protected static class ConfigKeys {
        /**
         * names and ids map in opposite directions between id and name, and types gives each id
         * its type code; all three are filled together by register.
         */
        @SuppressLint("UseSparseArrays")
        static Map<Integer, String> names = new HashMap<>();
        static Map<String, Integer> ids = new HashMap<>();
        @SuppressLint("UseSparseArrays")
        static Map<Integer, Integer> types = new HashMap<>();
        public static int lastKey;

        /**
         * 注册key.
         */
        static int register(String key, int type) {
            // Ids are sequential. Registering the same name twice gives it a second id: ids then
            // points to the newer one, while names keeps both.
            lastKey = lastKey + 1;
            names.put(lastKey, key);
            ids.put(key, lastKey);
            types.put(lastKey, type);
            return lastKey;
        }

        public static String getName(int key) {
            return names.get(key);
        }

        /**
         * Unboxing the stored Integer throws NullPointerException for an id that was never
         * registered; setValue catches this and logs it.
         */
        public static int getType(int key) {
            return types.get(key);
        }
    }

    @SuppressLint("UseSparseArrays")
    private Map<Integer, Object> values = new HashMap<>();

    private Config() {
    }

    /**
     * Codes: 1 Integer, 2 Long, 3 Byte, 4 Float, 5 Double, 6 Boolean, 7 String, matching the codes
     * used by register, setValue and both parcel methods. Any other class gets 0, which
     * writeToParcel writes with no payload and readFromParcel skips.
     */
    private <T> byte typeOf(T object) {
        Class type = object.getClass();
        if (type.equals(Integer.class)) {
            return 1;
        }
        if (type.equals(Long.class)) {
            return 2;
        }
        if (type.equals(Byte.class)) {
            return 3;
        }
        if (type.equals(Float.class)) {
            return 4;
        }
        if (type.equals(Double.class)) {
            return 5;
        }
        if (type.equals(Boolean.class)) {
            return 6;
        }
        if (type.equals(String.class)) {
            return 7;
        }
        return 0;
    }

    /**
     * With USE_LOCAL_CONFIG the value goes into this process's instance; otherwise MetaCore
     * forwards it.
     */
    public static <T> void set(int key, T value) {
        if (AppSettings.hasFlag(AppSettings.USE_LOCAL_CONFIG)) {
            local().setValue(key, value);
        } else {
            MetaCore.get().setMetaConfig(key, value);
        }
    }

    public static Config get() {
        if (AppSettings.hasFlag(AppSettings.USE_LOCAL_CONFIG)) {
            return local();
        } else {
            return MetaCore.get().getMetaConfig();
        }
    }

    /**
     * This process's own copy, the one MetaService keeps for the processes without local config.
     */
    public static Config local() {
        // The first call builds the instance and runs init, so it starts with its default values
        // rather than empty.
        synchronized (lock) {
            if (instance == null) {
                instance = new Config().init();
            }
            return instance;
        }
    }

    public <T> void setValue(int key, T value) {
        try {
            String name = ConfigKeys.getName(key);
            int type = ConfigKeys.getType(key);
            AppLog.debug("Config", "set", name, "(" + type + ")", "to", value);
            // Every non-String value is converted by way of its text. For example, "42" under an
            // int key is stored as 42, while "4x" throws NumberFormatException, which is caught
            // and logged, and the previous value stays.
            String strValue = value.toString();
            // A String key stores the given object as it is, without using strValue.
            if (type == 7) {
                values.put(key, value);
                return;
            }
            // Matched in lower case: "Yes", "1", "on" and Boolean.TRUE all give true, and any
            // other text gives false.
            if (type == 6) {
                strValue = strValue.toLowerCase();
                boolean isTrue = strValue.equals("true")
                        || strValue.equals("1")
                        || strValue.equals("yes")
                        || strValue.equals("on")
                        || strValue.equals("y");
                values.put(key, isTrue);
                return;
            }

            if (type == 1) {
                values.put(key, Integer.parseInt(strValue));
                return;
            }
            if (type == 3) {
                values.put(key, Byte.parseByte(strValue));
                return;
            }
            if (type == 5) {
                values.put(key, Double.parseDouble(strValue));
                return;
            }
            if (type == 4) {
                values.put(key, Float.parseFloat(strValue));
                return;
            }
            if (type == 2) {
                values.put(key, Long.parseLong(strValue));
                return;
            }
            // A type code with no branch above stores the value unconverted.
            values.put(key, value);
        } catch (Throwable e) {
            AppLog.error("Config", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel in) {
        // The version is checked before the clear, so a mismatch leaves the current values in
        // place; a Config made through CREATOR stays empty.
        int fileVersion = in.readInt();
        if (fileVersion != 2) {
            AppLog.warn("Config", "Config readFromParcel get wrong version:",
                    fileVersion, "current:", 2);
            return;
        }
        values.clear();
        // Each decoded value goes through setValue, so it is converted to this process's
        // registered type for the key, and an id unknown here is logged and dropped rather than
        // stored.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            byte type = in.readByte();
            Object value = null;
            if (type == 7) {
                value = in.readString();
            } else if (type == 6) {
                value = in.readByte() != 0;
            } else if (type == 1) {
                value = in.readInt();
            } else if (type == 3) {
                value = in.readByte();
            } else if (type == 5) {
                value = in.readDouble();
            } else if (type == 4) {
                value = in.readFloat();
            } else if (type == 2) {
                value = in.readLong();
            } else {
                AppLog.warn("Config", "Config readFromParcel not supported type:", type);
                continue;
            }
            setValue(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: int version 2, int entry count, then for each entry an int key, a type byte and
        // the payload. A boolean is one byte, 1 or 0; a String uses writeString.
        dest.writeInt(2);
        dest.writeInt(values.size());
        for (Map.Entry<Integer, Object> entry : values.entrySet()) {
            int key = entry.getKey();
            Object value = entry.getValue();
            byte type = typeOf(value);
            dest.writeInt(key);
            dest.writeByte(type);
            if (type == 7) {
                dest.writeString((String) value);
            } else if (type == 6) {
                dest.writeByte(((boolean) value) ? (byte) 1 : (byte) 0);
            } else if (type == 1) {
                dest.writeInt((int) value);
            } else if (type == 3) {
                dest.writeByte((byte) value);
            } else if (type == 5) {
                dest.writeDouble((double) value);
            } else if (type == 4) {
                dest.writeFloat((float) value);
            } else if (type == 2) {
                dest.writeLong((long) value);
            } else {
                AppLog.warn("Config", "Config writeToParcel not supported type:", type);
            }
        }
    }

    /**
     * Unparceling always builds a separate Config through the Parcel constructor and never touches
     * the shared local instance.
     */
    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    private Config(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Resets to defaults: every value is removed and IS_STREAMING_APK is set to true.
     */
    protected Config init() {
        values.clear();
        setValue(IS_STREAMING_APK, true);
        return this;
    }

    public void setStreamingFlag(boolean useMetaConfig, String key, boolean value) {
        // When useMetaConfig is true the call does nothing; otherwise the value is stored on this
        // instance under IS_STREAMING_APK.
        if (useMetaConfig) {
            return;
        }
        setValue(Config.IS_STREAMING_APK, value);
    }
}
