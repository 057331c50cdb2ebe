package com.zennoria.assistant.ui.recognizerview;

import android.graphics.RectF;

/**
 * Geometry of one bar: its centre, width (twice the radius) and height. A bar as high as it is
 * wide is drawn as a dot.
 */
public class RecognitionBar {

    private int x;
    private int y;
    private final int radius;
    private int height;
    private final int maxHeight;
    private final RectF rect;

    public RecognitionBar(int x, int y, int height, int maxHeight, int radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.height = height;
        this.maxHeight = maxHeight;
        this.rect = new RectF();
        update();
    }

    /**
     * Recomputes the rect from the centre and height; call it after changing either.
     */
    public void update() {
        rect.set(x - radius, y - height / 2f, x + radius, y + height / 2f);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getRadius() {
        return radius;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public RectF getRect() {
        return rect;
    }
}
