package cn.ixlaren.lib.cameraface;

import android.graphics.Bitmap;

/**
 * A face handed to FaceListeners: the engine's face with its picture cut from the frame, as a
 * bitmap and as base64.
 */
public class Face {
    private final cn.ixlaren.lib.face.Face face;
    private Bitmap bitmap;
    private String base64;

    public Face(cn.ixlaren.lib.face.Face face) {
        this.face = face;
    }

    public boolean isLive() {
        return face.isLive();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
