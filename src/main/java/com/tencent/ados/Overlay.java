/*
 * Common contract for overlays that draw themselves onto an Android Canvas and report id, z-index
 * and state.
 */
package com.tencent.ados;

import android.graphics.Canvas;

public interface Overlay {
    void draw(Canvas canvas);

    boolean isInView();

    String getId();

    float getZIndex();

    boolean isClickable();

    void destroy();
}
