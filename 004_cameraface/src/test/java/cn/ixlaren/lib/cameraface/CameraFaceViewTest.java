/*
 * Robolectric tests of CameraFaceView and DrawHelper. Frames with or without a drawn face block go
 * through TestFrames to the view's processors. The tests check what every added FaceListener
 * receives (liveness, a cropped and turned bitmap, and base64) and the rectangles the FaceRectView
 * child draws once the camera has opened. They also trace DrawHelper's turning, scaling and
 * flipping with worked numbers. heard records each list a listener receives, so its size counts
 * the calls.
 */
package cn.ixlaren.lib.cameraface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.otaliastudios.cameraview.TestFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraFaceViewTest {
    /**
     * A 16x16 frame is 16*16*3/2 = 384 bytes.
     */
    private static final int SIZE = 16;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<List<Face>> heard = new ArrayList<>();

    /**
     * A dark 16x16 NV21 frame with a skin-toned block at x 4..11, y 4..7; its luma is striped when
     * textured, flat otherwise.
     */
    private static byte[] frame(boolean face, boolean textured) {
        byte[] data = new byte[SIZE * SIZE * 3 / 2];
        // Luma 30 makes the background dark, and chroma 128 carries no colour.
        Arrays.fill(data, 0, SIZE * SIZE, (byte) 30);
        Arrays.fill(data, SIZE * SIZE, data.length, (byte) 128);
        for (int y = 4; face && y < 8; y++) {
            for (int x = 4; x < 12; x++) {
                // Textured alternates 100 on even columns and 200 on odd ones; flat uses 200
                // across the whole block.
                data[y * SIZE + x] = (byte) (textured && x % 2 == 0 ? 100 : 200);
                // Pixel (x,y) shares its VU pair with its 2x2 block at 256 + (y/2)*16 + (x/2)*2; V
                // 150 and U 100 give the skin tone.
                data[SIZE * SIZE + (y / 2) * SIZE + (x / 2) * 2] = (byte) 150;
                data[SIZE * SIZE + (y / 2) * SIZE + (x / 2) * 2 + 1] = (byte) 100;
            }
        }
        return data;
    }

    private CameraFaceView view(String orientation) {
        CameraFaceView view = new CameraFaceView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cameraFaceOrientation, orientation)
                .addAttribute(R.attr.cameraFaceBitmapEnable, "true")
                .addAttribute(R.attr.cameraFaceBase64Enable, "true")
                .build());
        // Each call's face list is added to heard.
        view.addFaceListener(heard::add);
        return view;
    }

    /** The rectangles that the view over the preview draws. */
    private static List<Rect> drawnRects(CameraFaceView view) {
        List<Rect> drawn = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof FaceRectView) {
                // Only drawRect is overridden, so drawing the child collects the rectangles onDraw
                // passes, copied in case the originals change.
                child.draw(new Canvas() {
                    @Override
                    public void drawRect(Rect rect, Paint paint) {
                        drawn.add(new Rect(rect));
                    }
                });
            }
        }
        return drawn;
    }

    @Test
    public void liveFacesReachEveryListenerCroppedTurnedAndEncoded() {
        CameraFaceView view = view("90");
        List<List<Face>> second = new ArrayList<>();
        view.addFaceListener(second::add);
        // One frame with a face: each listener is called once, and both get equal lists.
        TestFrames.processNv21(view, frame(true, true), SIZE, SIZE);

        assertEquals(1, heard.size());
        assertEquals(heard, second);
        Face face = heard.get(0).get(0);
        assertTrue(face.isLive());
        // The face block is 8 wide and 4 high; orientation 90 turns the cut picture to 4x8.
        assertEquals(4, face.getBitmap().getWidth());
        assertEquals(8, face.getBitmap().getHeight());
        // The base64 decodes without line breaks to non-empty bytes.
        assertTrue(Base64.decode(face.getBase64(), Base64.NO_WRAP).length > 0);
    }

    @Test
    public void faceRectanglesShowOverThePreviewOnceTheCameraOpens() {
        CameraFaceView view = view("0");
        TestFrames.measure(view, 160);
        // Before the camera opens, no rectangles are drawn, even for a face.
        TestFrames.processNv21(view, frame(true, true), SIZE, SIZE);
        assertTrue(drawnRects(view).isEmpty());

        // Dispatches onCameraOpened and runs the main looper; after that, frames produce
        // rectangles.
        TestFrames.open(view);
        TestFrames.processNv21(view, frame(true, true), SIZE, SIZE);
        // turned by 270 in a 160x160 preview, then flipped vertically: (4,4,12,8) becomes (4,4,8,12)
        assertEquals(Arrays.asList(new Rect(4, 4, 8, 12)), drawnRects(view));

        // A frame without a face clears the drawn rectangles instead of leaving the last ones.
        TestFrames.processNv21(view, frame(false, false), SIZE, SIZE);
        assertTrue(drawnRects(view).isEmpty());
    }

    @Test
    public void listenersHearNothingWithoutAFaceAndNoFaceThatIsNotLive() {
        CameraFaceView view = view("0");
        // No face means no listener call at all.
        TestFrames.processNv21(view, frame(false, false), SIZE, SIZE);
        assertTrue(heard.isEmpty());

        // A flat block gives one call with an empty list: the face found is left out as not live.
        TestFrames.processNv21(view, frame(true, false), SIZE, SIZE);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).isEmpty());
    }

    @Test
    public void drawHelperTurnsScalesAndFlips() {
        List<cn.ixlaren.lib.face.Face> faces = Arrays.asList(new cn.ixlaren.lib.face.Face(new Rect(10, 20, 30, 40), true));
        // 100x50 preview on a 200x100 canvas
        assertEquals(new Rect(20, 40, 60, 80), new DrawHelper(100, 50, 200, 100, 0, 0, false, false, false).adjustRects(faces).get(0));
        // Turning by 180 gives (100-30, 50-40, 100-10, 50-20) = (70,10,90,30); scaled by 2, that
        // is (140,20,180,60).
        assertEquals(new Rect(140, 20, 180, 60), new DrawHelper(100, 50, 200, 100, 180, 0, false, false, false).adjustRects(faces).get(0));
        // turned by 90 the preview is 50x100 on a 100x200 canvas; mirrored it flips left and right
        assertEquals(new Rect(20, 20, 60, 60), new DrawHelper(100, 50, 100, 200, 90, 0, false, false, false).adjustRects(faces).get(0));
        // isMirror flips across the 100 width: (100-60, 20, 100-20, 60) = (40,20,80,60).
        assertEquals(new Rect(40, 20, 80, 60), new DrawHelper(100, 50, 100, 200, 90, 1, true, false, false).adjustRects(faces).get(0));
        // mirrorVertical flips across the 200 height: (20, 200-60, 60, 200-20) = (20,140,60,180).
        assertEquals(new Rect(20, 140, 60, 180), new DrawHelper(100, 50, 100, 200, 90, 0, false, false, true).adjustRects(faces).get(0));
    }
}
