package com.sellavel.cpamibe.ui.widget;

import android.graphics.PointF;

/**
 * A pin on a floor plan: its source-image point, its label number and the direction it faces.
 */
public class MapPin {

    private final float x;
    private final float y;
    private final int number;
    private final int directionType;

    public MapPin(float x, float y, int number, int directionType) {
        this.x = x;
        this.y = y;
        this.number = number;
        this.directionType = directionType;
    }

    /**
     * A new PointF on every call, so callers may change it freely.
     */
    public PointF getPoint() {
        return new PointF(x, y);
    }

    public int getDirectionType() {
        return directionType;
    }
}
