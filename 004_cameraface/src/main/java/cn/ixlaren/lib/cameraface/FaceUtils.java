package cn.ixlaren.lib.cameraface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import cn.ixlaren.lib.camera.CameraUtils;

public class FaceUtils {

    public static Bitmap nv21ToBitmap(Context context, byte[] nv21, int width, int height) {
        return CameraUtils.nv21ToBitmapFast(context, nv21, width, height);
    }

    /**
     * Turns the width x height top left part of the bitmap by degrees; null when it can't.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees, int width, int height, boolean filter) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, width / 2f, height / 2f);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, filter);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The bitmap as a JPEG, in base64 on one line.
     */
    public static String bitmap2Base64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
