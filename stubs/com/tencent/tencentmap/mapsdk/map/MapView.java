// Stand-in for the vendor map SDK's map view: a ViewGroup that lays each child out at its geo point.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mapsdk.raster.model._u30e;
import com.tencent.mapsdk.rastercore.d._u310;

public class MapView extends ViewGroup {
    private final _u310 map;

    public MapView(Context context, _u310 map) {
        super(context);
        this.map = map;
    }

    /** Tells the listener holder where the map was last touched. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map._̕().touched(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            _̅(getChildAt(i));
        }
    }

    /**
     * Lays a child out at the screen point of its geo point, moved by its offsets: its top-left
     * corner goes there, or with gravity BOTTOM | CENTER_HORIZONTAL its bottom centre.
     */
    public void _̅(View child) {
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        if (!(child.getLayoutParams() instanceof u305)) {
            child.layout(0, 0, width, height);
            return;
        }
        u305 params = (u305) child.getLayoutParams();
        PointF at = map._̍()._̅(params.point);
        int left = Math.round(at.x) + params.x;
        int top = Math.round(at.y) + params.y;
        if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            left -= width / 2;
        }
        if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            top -= height;
        }
        child.layout(left, top, left + width, top + height);
    }

    /** Layout parameters that pin a child to a geo point. */
    public static class u305 extends ViewGroup.LayoutParams {
        private _u30e point;
        private final int x;
        private final int y;
        private final int gravity;

        public u305(int width, int height, _u30e point, int x, int y, int gravity) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.gravity = gravity;
        }

        public void _̅(_u30e point) {
            this.point = point;
        }
    }
}
