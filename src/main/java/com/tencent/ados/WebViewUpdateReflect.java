/*
 * Loads IWebViewUpdateService by name, with an instance-method handle that returns the current
 * WebView package name.
 */
package com.tencent.ados;

public class WebViewUpdateReflect {
    public static Class<?> TYPE = Reflector.load(WebViewUpdateReflect.class, "android.webkit.IWebViewUpdateService");

    public static InstanceMethodRef<String> getCurrentWebViewPackageName;
}
