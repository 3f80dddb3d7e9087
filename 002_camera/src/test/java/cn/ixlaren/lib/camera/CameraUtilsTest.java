/*
 * Robolectric tests of the NV21 helpers in CameraUtils: format names, plain and RenderScript
 * conversion to bitmaps, rotation, the plain, centre and round crops, and argument checks. Each
 * byte of a frame from frame() holds its own index, so an expected array reads directly as the
 * source positions the code picked. nv21ToBitmapFast keeps a RenderScript in the static field rs,
 * which the test reads to check that it is destroyed when another context arrives.
 */
package cn.ixlaren.lib.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    /** An NV21 frame whose every byte holds its own index. */
    static byte[] frame(int width, int height) {
        // NV21 holds width*height luma bytes followed by half as many interleaved VU bytes: 4x2
        // gives 8 + 4 = 12.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            // Every frame used here is under 128 bytes, so each byte value equals its index.
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void namesFormatsAndTurnsNv21IntoBitmaps() {
        assertEquals("NV21", CameraUtils.format2Name(ImageFormat.NV21));
        assertEquals("YUV_420_888", CameraUtils.format2Name(ImageFormat.YUV_420_888));
        assertEquals("UNKNOWN", CameraUtils.format2Name(12345));

        assertNotNull(CameraUtils.nv21ToBitmap(frame(4, 2), 4, 2, 80));
        // Null data, empty data and a zero width each return null rather than throwing.
        assertNull(CameraUtils.nv21ToBitmap(null, 4, 2));
        assertNull(CameraUtils.nv21ToBitmap(new byte[0], 4, 2));
        assertNull(CameraUtils.nv21ToBitmap(frame(4, 2), 0, 2));

        Bitmap fast = CameraUtils.nv21ToBitmapFast(RuntimeEnvironment.getApplication(), frame(4, 2), 4, 2);
        assertEquals(4, fast.getWidth());
        assertEquals(2, fast.getHeight());
        // a frame of another size, such as from the other camera, through the same context
        assertEquals(2, CameraUtils.nv21ToBitmapFast(RuntimeEnvironment.getApplication(), frame(2, 2), 2, 2).getWidth());
        // from another screen: the RenderScript of the context before is destroyed
        RenderScript first = ReflectionHelpers.getStaticField(CameraUtils.class, "rs");
        assertNotNull(CameraUtils.nv21ToBitmapFast(new ContextWrapper(RuntimeEnvironment.getApplication()), frame(4, 2), 4, 2));
        assertTrue(((ShadowRenderScript) Shadow.extract(first)).isDestroyed());
        assertNull(CameraUtils.nv21ToBitmapFast(null, frame(4, 2), 4, 2));
        // A negative height returns null.
        assertNull(CameraUtils.nv21ToBitmapFast(RuntimeEnvironment.getApplication(), frame(4, 2), 4, -1));
    }

    @Test
    public void rotatesAndCropsFrames() {
        byte[] data = frame(4, 2);
        CameraUtils.nv21Rotate(data, 4, 2, 90);
        // Turned 90 clockwise, the 4x2 luma becomes 2x4 and each new row reads one column from
        // bottom to top: row 0 is 4 then 0. The chroma bytes 8..11 stay as they were.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, data);

        byte[] out = new byte[6];
        // Crops from (2,2) to (4,4) of a 4x4 frame: luma 10, 11 and 14, 15, then the chroma of
        // luma row 2 at 16 + 1*4 + 2 = 22, giving 22, 23.
        CameraUtils.nv21Crop(frame(4, 4), out, 4, 4, 2, 2, 4, 4);
        assertArrayEquals(new byte[]{10, 11, 14, 15, 22, 23}, out);

        // The centred 2x2 of a 6x6 frame starts at (2,2): luma 14, 15 and 20, 21, then chroma at
        // 36 + 1*6 + 2 = 44, giving 44, 45.
        CameraUtils.nv21CropCenter(frame(6, 6), out, 6, 6, 2, 2);
        assertArrayEquals(new byte[]{14, 15, 20, 21, 44, 45}, out);
    }

    @Test
    public void cropRoundRotatesThenCropsAnEvenCentreSquare() {
        // 8x4 turned to 4x8; the circle's radius is 2, its inner square 2.8, plus 1 margin: 3, taken even
        byte[] out = new byte[6];
        // The return value is the side of the square that was cut.
        assertEquals(2, CameraUtils.nv21CropRound(frame(8, 4), out, 8, 4, 90, 1));
        // Only the 2x2 luma is compared: 26, 18 over 27, 19 are original rows 3 and 2 of columns 2
        // and 3, because the turn puts the lower row on the left.
        assertArrayEquals(new byte[]{26, 18, 27, 19}, java.util.Arrays.copyOf(out, 4));
    }

    @Test
    public void rejectsMissingFramesSizesAndAngles() {
        // Null data, an angle over 360, a negative angle, a zero width and null data for the
        // centre crop must each throw IllegalArgumentException with the same message.
        Runnable[] calls = {
                () -> CameraUtils.nv21Rotate(null, 4, 2, 90),
                () -> CameraUtils.nv21Rotate(frame(4, 2), 4, 2, 361),
                () -> CameraUtils.nv21Rotate(frame(4, 2), 4, 2, -90),
                () -> CameraUtils.nv21Crop(frame(4, 2), new byte[6], 0, 2, 0, 0, 2, 2),
                () -> CameraUtils.nv21CropCenter(null, new byte[6], 4, 2, 2, 2),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("传入参数有误", expected.getMessage());
            }
        }
    }
}
