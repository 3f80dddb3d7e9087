package cn.ixlaren.lib.cameraface;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps face rectangles from preview frame pixels to the canvas of the view drawn over the
 * preview: turned clockwise by the display orientation, scaled to the canvas, then flipped
 * horizontally when the preview is shown mirrored (isMirror) and once more with mirrorHorizontal,
 * and vertically with mirrorVertical. cameraId names the camera the frames come from; the flags
 * already say how its preview is shown.
 */
public class DrawHelper {
    private final int previewWidth, previewHeight, canvasWidth, canvasHeight, displayOrientation;
    private final boolean flipHorizontal, flipVertical;

    public DrawHelper(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight, int displayOrientation,
                      int cameraId, boolean isMirror, boolean mirrorHorizontal, boolean mirrorVertical) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.displayOrientation = displayOrientation;
        this.flipHorizontal = isMirror != mirrorHorizontal;
        this.flipVertical = mirrorVertical;
    }

    public List<Rect> adjustRects(List<cn.ixlaren.lib.face.Face> faces) {
        List<Rect> rects = new ArrayList<>();
        for (cn.ixlaren.lib.face.Face face : faces) {
            rects.add(adjustRect(face.getRect()));
        }
        return rects;
    }

    private Rect adjustRect(Rect in) {
        int w = previewWidth, h = previewHeight;
        Rect r;
        switch (displayOrientation) {
            case 90:
                r = new Rect(h - in.bottom, in.left, h - in.top, in.right);
                break;
            case 180:
                r = new Rect(w - in.right, h - in.bottom, w - in.left, h - in.top);
                break;
            case 270:
                r = new Rect(in.top, w - in.right, in.bottom, w - in.left);
                break;
            default:
                r = new Rect(in);
        }
        boolean turned = displayOrientation == 90 || displayOrientation == 270;
        float scaleX = (float) canvasWidth / (turned ? h : w);
        float scaleY = (float) canvasHeight / (turned ? w : h);
        r.set(Math.round(r.left * scaleX), Math.round(r.top * scaleY), Math.round(r.right * scaleX), Math.round(r.bottom * scaleY));
        if (flipHorizontal) {
            r.set(canvasWidth - r.right, r.top, canvasWidth - r.left, r.bottom);
        }
        if (flipVertical) {
            r.set(r.left, canvasHeight - r.bottom, r.right, canvasHeight - r.top);
        }
        return r;
    }
}
