/*
 * Robolectric tests of CameraView. They cover the radius, round shape, mirroring and orientation
 * set from layout attributes and setters, read back from the view's outline, scale and rotation.
 * They also cover the debug mode, which adds a text view and an image view showing one frame.
 * Frames reach the view's processors through TestFrames on the test thread, and the main looper is
 * idled after each frame because the debug views are filled there. child() finds those views by
 * type.
 */
package cn.ixlaren.lib.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.TestFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static <T extends View> T child(CameraView view, Class<T> type) {
        // Searches from the last child, so the most recently added view of the type is found; null
        // when there is none, which is how removal is checked.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(view.getChildAt(i))) {
                return type.cast(view.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void layoutAttributesAndSettersShapeTheView() {
        CameraView view = new CameraView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cameraRadius, "20")
                .addAttribute(R.attr.cameraHorizontalMirror, "true")
                .addAttribute(R.attr.cameraVerticalMirror, "true")
                .addAttribute(R.attr.cameraOrientation, "90")
                .build());
        // The outline needs a measured size, so the view is first measured at 100x100.
        assertEquals(20f, TestFrames.measure(view, 100).getRadius(), 0);
        // Each mirror attribute becomes a scale of -1 on its axis, and the orientation becomes the
        // rotation.
        assertEquals(-1f, view.getScaleX(), 0);
        assertEquals(-1f, view.getScaleY(), 0);
        assertEquals(90f, view.getRotation(), 0);

        view.setRound(true);
        // Round overrides the radius of 20: half of the 100 side, 50.
        assertEquals(50f, TestFrames.measure(view, 100).getRadius(), 0);
        view.setRound(false);
        // With round off again, the radius set here is used.
        view.setRadius(8);
        assertEquals(8f, TestFrames.measure(view, 100).getRadius(), 0);
        view.setHorizontalMirror(false);
        view.setVerticalMirror(false);
        view.setOrientation(180);
        assertEquals(1f, view.getScaleX(), 0);
        assertEquals(1f, view.getScaleY(), 0);
        assertEquals(180f, view.getRotation(), 0);
    }

    @Test
    public void debugShowsOneFrameSnapshotUntilTurnedOff() {
        CameraView view = new CameraView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cameraRound, "true")
                .addAttribute(R.attr.cameraDebug, "true")
                .build());
        activity.setContentView(view);
        // A 4x2 frame handed to every frame processor on the test thread.
        TestFrames.processNv21(view, CameraUtilsTest.frame(4, 2), 4, 2);
        // The debug text and picture are set on the main looper, which is run before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String info = child(view, TextView.class).getText().toString();
        assertTrue(info, info.contains("Camera id: back\n") && info.contains("Round: true\n")
                && info.contains("Format: NV21\n") && info.contains("Frame size: 4x2\n"));
        // The image view received a drawable of the frame.
        assertNotNull(child(view, ImageView.class).getDrawable());

        // one snapshot only: a later frame changes nothing
        TestFrames.processNv21(view, CameraUtilsTest.frame(6, 4), 6, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(child(view, TextView.class).getText().toString().contains("Frame size: 4x2\n"));

        // Turning debug off removes both views instead of hiding them.
        view.setDebug(false);
        assertNull(child(view, TextView.class));
        assertNull(child(view, ImageView.class));

        // Turning it back on takes a new snapshot, so the next frame's 6x4 shows.
        view.setDebug(true);
        TestFrames.processNv21(view, CameraUtilsTest.frame(6, 4), 6, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(child(view, TextView.class).getText().toString().contains("Frame size: 6x4\n"));
    }
}
