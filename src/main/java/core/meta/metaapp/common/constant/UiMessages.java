/*
 * Maps int codes to user-facing text in two separate tables, one for errors and one for progress
 * stages, so the same number means different things in each.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

public class UiMessages {
    /**
     * Codes 1 to 5 each have one message, and getMessage turns an error number into its text.
     */
    public static class ErrorMessages extends AppContextHolder.IntStringMap {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> MESSAGES = new HashMap<>();

        /**
         * Network error
         */
        public static final int NETWORK_ERROR = register(1, "网络连接失败，请稍后重试。", MESSAGES);

        /**
         * Occupied
         */
        public static final int FILE_BUSY = register(2, "文件被占用，可尝试重启233小游戏或重启系统。", MESSAGES);

        /**
         * Unknown error
         */
        public static final int UNKNOWN_ERROR = register(3, "发生了未知错误，请稍后重试。", MESSAGES);

        /**
         * Damaged file
         */
        public static final int FILE_CORRUPTED = register(4, "文件已损坏，可能与当前安卓版本不兼容。", MESSAGES);

        /**
         * Cancel
         */
        public static final int CANCELLED = register(5, "已取消。", MESSAGES);

        /**
         * Reads the error table directly; an unregistered code such as 0 or 6 gets null back from
         * the HashMap.
         */
        public static String getMessage(int errno) {
            return MESSAGES.get(errno);
        }
    }

    /**
     * Codes 1 to 5 name the stages from connecting through parsing, numbered in declaration order.
     */
    public static class ProgressMessages extends AppContextHolder.IntStringMap {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> MESSAGES = new HashMap<>();
        public static final int CONNECTING = register(1, "连接中...", MESSAGES);
        public static final int DOWNLOADING = register(2, "下载中...", MESSAGES);
        public static final int EXTRACTING = register(3, "文件解压中...", MESSAGES);
        public static final int VERIFYING = register(4, "文件校验中...", MESSAGES);
        public static final int PARSING = register(5, "文件解析中...", MESSAGES);
    }
}
