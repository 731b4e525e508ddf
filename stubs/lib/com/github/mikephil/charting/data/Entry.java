// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by the registries here): one point, with
// any object the app attaches to it. The icon is accepted but not drawn.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private float mX;
    private float mY;
    private Object mData;

    public Entry(float x, float y, Drawable icon, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "Entry, x: " + mX + " y: " + mY;
    }
}
