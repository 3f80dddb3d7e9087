package arcface;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the ArcFace face SDK, which no registry serves: just the calls that
 * cn.ixlaren.lib.face.arc.ArcFaceEngine makes, answered from the NV21 frame's own pixels by two
 * plain rules, not by the SDK's models.
 * Detection: a pixel is skin-toned when Y > 80, 77 <= U <= 127 and 133 <= V <= 173; the face is
 * the bounding box of the skin-toned pixels, found when they are at least MIN_FACE_PIXELS.
 * Liveness: a face is live when the standard deviation of Y inside its box is at least
 * MIN_LIVE_DEVIATION; a flat picture of one tone is not.
 */
public class ArcFaceSdk {
    public static final int OK = 0;
    public static final int ERROR_INVALID_PARAM = 2;
    public static final int MIN_FACE_PIXELS = 16;
    public static final double MIN_LIVE_DEVIATION = 8;

    public int init(Context context) {
        return context == null ? ERROR_INVALID_PARAM : OK;
    }

    /** Adds the faces found in the frame to faces. */
    public int detectFaces(byte[] nv21, int width, int height, List<Rect> faces) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return ERROR_INVALID_PARAM;
        }
        Rect box = null;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int vu = width * height + (y / 2) * width + (x / 2) * 2;
                int luma = nv21[y * width + x] & 0xff, v = nv21[vu] & 0xff, u = nv21[vu + 1] & 0xff;
                if (luma > 80 && u >= 77 && u <= 127 && v >= 133 && v <= 173) {
                    count++;
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        if (count >= MIN_FACE_PIXELS) {
            faces.add(box);
        }
        return OK;
    }

    public boolean isLive(byte[] nv21, int width, Rect face) {
        double sum = 0, squares = 0;
        for (int y = face.top; y < face.bottom; y++) {
            for (int x = face.left; x < face.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                sum += luma;
                squares += luma * luma;
            }
        }
        double n = face.width() * face.height(), mean = sum / n;
        return Math.sqrt(squares / n - mean * mean) >= MIN_LIVE_DEVIATION;
    }
}
