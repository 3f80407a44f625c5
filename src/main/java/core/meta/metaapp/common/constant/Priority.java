/*
 * Fixed int priorities for download requests, from USER_REQUEST at 0 to OTHER at 3.
 */
package core.meta.metaapp.common.constant;

public class Priority {
    public static class Download {
        public static final int USER_REQUEST = 0;

        public static final int SUPER_RECOMMEND = 1;

        public static final int STREAMING_APK_FILL = 2;

        public static final int OTHER = 3;
    }
}
