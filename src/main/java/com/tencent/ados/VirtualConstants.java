/*
 * Holds shared strings: process and action suffixes, notification channel names and the shortcut
 * activity's class name. The fields are public static and not final, so any code can reassign
 * them.
 */
package com.tencent.ados;

import meta.core.client.stub.ShortcutHandleActivity;

public class VirtualConstants {
    public static String processSuffix = ":x";
    public static String helperSuffix = ":helper";
    public static String shortcutAction = ".virtual.action.shortcut";
    public static String badgerChangeAction = ".virtual.action.BADGER_CHANGE";
    public static String defaultChannel = "virtual_default";
    public static String daemonChannel = "virtual_daemon";
    public static String shortcutActivity = ShortcutHandleActivity.class.getName();
}
