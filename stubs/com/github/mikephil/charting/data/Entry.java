// Stand-in for MPAndroidChart's chart entry: one point with an x and a y value, data and icons.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * One point of a chart's data.
 */
public class Entry {

    private float x;
    private float y;
    private Object data;
    private Drawable icon;
    private Drawable outboundIcon;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /** The icon drawn instead of the usual one when the value lies outside the axis range. */
    public void setOutboundIcon(Drawable icon) {
        this.outboundIcon = icon;
    }

    public Drawable getOutboundIcon() {
        return this.outboundIcon;
    }

    @Override
    public String toString() {
        return "Entry, x: " + this.x + " y: " + this.y;
    }
}
