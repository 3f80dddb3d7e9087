package cn.ixlaren.lib.face;

import android.graphics.Rect;

/**
 * A face that an engine found in a frame: its box in frame pixels, and whether it is live.
 */
public class Face {
    private final Rect rect;
    private final boolean live;

    public Face(Rect rect, boolean live) {
        this.rect = rect;
        this.live = live;
    }

    public Rect getRect() {
        return rect;
    }

    public boolean isLive() {
        return live;
    }
}
