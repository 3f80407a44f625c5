// Stand-in for the vendor map SDK's marker options: what a map user sets for a new marker.
package com.tencent.mapsdk.raster.model;

import android.view.View;
import android.view.animation.Animation;

public final class _u313 {
    public _u30e position;
    public _u305 icon;
    public View view;
    public float anchorX = 0.5F;
    public float anchorY = 1.0F;
    public float alpha = 1.0F;
    public float rotation;
    public boolean correctCoordinates;
    public boolean animateEnter = true;
    public boolean draggable;
    public String title;
    public String snippet;
    public Animation hideAnimation;
    public Animation showAnimation;
    public Animation enterAnimation;
    public Animation exitAnimation;
    public Object tag;

    public boolean _̘() {
        return correctCoordinates;
    }

    public _u30e _̅() {
        return position;
    }

    public _u305 _̐() {
        return icon;
    }

    public View _̙() {
        return view;
    }

    public float _̒() {
        return anchorX;
    }

    public float _̓() {
        return anchorY;
    }

    public float _̕() {
        return alpha;
    }

    public float _̔() {
        return rotation;
    }

    public boolean _̗() {
        return animateEnter;
    }

    public String _̎() {
        return title;
    }

    public String _̍() {
        return snippet;
    }

    public boolean _̖() {
        return draggable;
    }

    public Animation _̞() {
        return hideAnimation;
    }

    public Animation _̚() {
        return showAnimation;
    }

    public Animation _̜() {
        return enterAnimation;
    }

    public Animation _̝() {
        return exitAnimation;
    }

    public Object _̟() {
        return tag;
    }
}
