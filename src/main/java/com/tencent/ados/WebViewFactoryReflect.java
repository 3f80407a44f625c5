/*
 * Loads android.webkit.WebViewFactory by name, with a handle to its static getUpdateService
 * method.
 */
package com.tencent.ados;

public class WebViewFactoryReflect {
    public static Class<?> TYPE = Reflector.load(WebViewFactoryReflect.class, "android.webkit.WebViewFactory");

    public static StaticMethodRef<Object> getUpdateService;
}
