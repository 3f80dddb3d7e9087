package com.el.nv21;

/**
 * Stand-in for the native NV21 library that no registry serves: the same calls, done in Java.
 * An NV21 frame is a width x height Y plane followed by a half-size plane of interleaved V/U pairs.
 */
public class NV21Utils {

    /**
     * Rotates the frame clockwise by a right angle, in place; the result is height x width for 90
     * and 270. Other angles leave the frame as it is.
     */
    public static void rotating(byte[] data, int width, int height, int angle) {
        int turns = (angle % 360) / 90;
        if (angle % 90 != 0 || turns == 0) {
            return;
        }
        byte[] out = new byte[width * height * 3 / 2];
        rotatePlane(data, out, 0, width, height, 1, turns);
        rotatePlane(data, out, width * height, width / 2, height / 2, 2, turns);
        System.arraycopy(out, 0, data, 0, out.length);
    }

    private static void rotatePlane(byte[] in, byte[] out, int offset, int w, int h, int bytes, int turns) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int to;
                if (turns == 1) {
                    to = x * h + (h - 1 - y);
                } else if (turns == 2) {
                    to = (h - 1 - y) * w + (w - 1 - x);
                } else {
                    to = (w - 1 - x) * h + y;
                }
                System.arraycopy(in, offset + (y * w + x) * bytes, out, offset + to * bytes, bytes);
            }
        }
    }

    /**
     * Copies the rectangle [left, right) x [top, bottom) of the frame into out as a frame of its
     * own; left and top are to be even, as the V/U pairs cover 2x2 pixels.
     */
    public static void crop(byte[] in, byte[] out, int width, int height, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        for (int y = 0; y < h; y++) {
            System.arraycopy(in, (top + y) * width + left, out, y * w, w);
        }
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(in, width * height + (top / 2 + y) * width + left, out, w * h + y * w, w);
        }
    }

    /**
     * Crops outWidth x outHeight around the centre of the frame.
     */
    public static void crop(byte[] in, byte[] out, int width, int height, int outWidth, int outHeight) {
        int left = (width - outWidth) / 2 & ~1;
        int top = (height - outHeight) / 2 & ~1;
        crop(in, out, width, height, left, top, left + outWidth, top + outHeight);
    }
}
