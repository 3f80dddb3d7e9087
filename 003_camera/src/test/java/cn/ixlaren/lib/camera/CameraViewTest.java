/*
 * Robolectric tests of this module's CameraView. They check shape, mirroring and rotation from
 * attributes and setters. They also check a debug mode turned on from code, which refreshes its
 * text and thumbnail with every frame. Frames arrive on a worker thread, as a camera delivers
 * them. setDebug adds the text view and the image view after the existing children, and their
 * contents are set on the main looper, which is idled after each frame.
 */
package cn.ixlaren.lib.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.TestFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void layoutAttributesAndSettersShapeTheView() {
        CameraView view = new CameraView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cameraRound, "true")
                .addAttribute(R.attr.cameraHorizontalMirror, "true")
                .addAttribute(R.attr.cameraOrientation, "270")
                .addAttribute(R.attr.cameraOutOrientationAutoProcess, "false")
                .build());
        // Round makes the radius half the measured side: 120 / 2 = 60.
        assertEquals(60f, TestFrames.measure(view, 120).getRadius(), 0);
        assertEquals(-1f, view.getScaleX(), 0);
        // Only the horizontal mirror is on, so only scaleX is -1.
        assertEquals(1f, view.getScaleY(), 0);
        assertEquals(270f, view.getRotation(), 0);

        view.setRound(false);
        view.setRadius(12);
        // With round off, the radius set here is used.
        assertEquals(12f, TestFrames.measure(view, 120).getRadius(), 0);
        view.setHorizontalMirror(false);
        view.setVerticalMirror(true);
        view.setOrientation(0);
        assertEquals(1f, view.getScaleX(), 0);
        assertEquals(-1f, view.getScaleY(), 0);
        assertEquals(0f, view.getRotation(), 0);
    }

    @Test
    public void debugOnFromCodeShowsEveryFrameAndItsSizes() throws Exception {
        CameraView view = new CameraView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // The child count before debug gives the index of the first added view; the thumbnail
        // follows it.
        int children = view.getChildCount();
        view.setDebug(true);
        assertEquals(children + 2, view.getChildCount());
        TextView info = (TextView) view.getChildAt(children);
        ImageView thumbnail = (ImageView) view.getChildAt(children + 1);
        shadowOf(Looper.getMainLooper()).idle();

        // frames come on the camera's worker thread
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // get() waits until the frame is processed; 6*4*3/2 = 36 zero bytes is a full NV21 frame
        // for 6x4.
        worker.submit(() -> TestFrames.processNv21(view, new byte[6 * 4 * 3 / 2], 6, 4)).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The view records the last frame's size in frameWidth and frameHeight.
        assertEquals(6, view.frameWidth);
        assertEquals(4, view.frameHeight);
        Bitmap first = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(6, first.getWidth());
        worker.submit(() -> TestFrames.processNv21(view, new byte[6 * 4 * 3 / 2], 6, 4)).get();
        shadowOf(Looper.getMainLooper()).idle();
        worker.shutdown();
        // A second frame puts in a new bitmap rather than redrawing into the first one.
        assertNotSame(first, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        TestFrames.measure(view, 90);
        // The text lists camera, view size from the last measure, then frame size, one per line.
        assertEquals("Camera id: back\nView size: 90x90\nFrame size: 6x4\n", info.getText().toString());
        // The thumbnail's width is 30 for the 90 side, a third of it.
        assertEquals(30, thumbnail.getLayoutParams().width);

        try {
            // A 4x2 YUY2 frame at two bytes a pixel, 16 bytes, must be refused with a message
            // naming ImageFormat.NV21.
            TestFrames.process(view, new byte[16], 4, 2, ImageFormat.YUY2);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("ImageFormat.NV21"));
        }
    }
}
