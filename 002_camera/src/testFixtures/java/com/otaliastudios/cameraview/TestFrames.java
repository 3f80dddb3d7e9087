package com.otaliastudios.cameraview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.os.Looper;
import android.view.View;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

/**
 * Test helpers for the camera parts: hands one camera frame to every frame processor of a view, as
 * the view's camera callbacks do, but on the calling thread, so that what a processor throws
 * reaches the test; and lays a view out.
 */
public class TestFrames {

    public static void process(CameraView view, byte[] data, int width, int height, int format) {
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        Angles angles = new Angles();
        angles.setSensorOffset(Facing.BACK, 0);
        manager.setUp(format, new Size(width, height), angles);
        Frame frame = manager.getFrame(data, System.currentTimeMillis());
        for (FrameProcessor processor : view.mFrameProcessors) {
            processor.process(frame);
        }
    }

    /** Tells the view's camera listeners, on the main looper, that the camera opened. */
    public static void open(CameraView view) {
        view.mCameraCallbacks.dispatchOnCameraOpened(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures the view square at size pixels, as a layout does, and returns its outline. */
    public static Outline measure(View view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        return outline;
    }

    public static void processNv21(CameraView view, byte[] nv21, int width, int height) {
        process(view, nv21, width, height, ImageFormat.NV21);
    }
}
