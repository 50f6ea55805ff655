package com.sellavel.cpamibe.ui.widget;

/**
 * The box a pin was drawn in, in view coordinates, with the id of that pin.
 */
public class DrawPin {

    private final int id;
    private final float startX;
    private final float startY;
    private final float endX;
    private final float endY;

    public DrawPin(int id, float startX, float startY, float endX, float endY) {
        this.id = id;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public int getId() {
        return id;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }
}
