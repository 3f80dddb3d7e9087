package cn.ixlaren.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.el.nv21.NV21Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers for NV21 camera frames. The RenderScript objects are static fields, so every
 * caller shares and reuses the same converter and allocations.
 */
public class CameraUtils {

    private static RenderScript rs;
    private static ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private static Type.Builder yuvType, rgbaType;
    private static Allocation in, out;
    private static Context cxt;

    /**
     * Turns an ImageFormat constant into a readable name for the debug overlay. Any value not
     * listed returns "UNKNOWN".
     */
    public static String format2Name(int format){
        String name;
        switch (format) {
            case ImageFormat.JPEG:
                name = "JPEG";
                break;
            case ImageFormat.RAW_SENSOR:
                name = "RAW_SENSOR";
                break;
            case ImageFormat.RAW10:
                name = "RAW10";
                break;
            case ImageFormat.RAW12:
                name = "RAW12";
                break;
            case ImageFormat.DEPTH16:
                name = "DEPTH16";
                break;
            case ImageFormat.DEPTH_POINT_CLOUD:
                name = "DEPTH_POINT_CLOUD";
                break;
            case ImageFormat.PRIVATE:
                name = "PRIVATE";
                break;
            case ImageFormat.RAW_PRIVATE:
                name = "RAW_PRIVATE";
                break;
            case ImageFormat.YUV_420_888:
                name = "YUV_420_888";
                break;
            case ImageFormat.YUV_422_888:
                name = "YUV_422_888";
                break;
            case ImageFormat.YUV_444_888:
                name = "YUV_444_888";
                break;
            case ImageFormat.FLEX_RGB_888:
                name = "FLEX_RGB_888";
                break;
            case ImageFormat.FLEX_RGBA_8888:
                name = "FLEX_RGBA_8888";
                break;
            case ImageFormat.RGB_565:
                name = "RGB_565";
                break;
            case ImageFormat.NV16:
                name = "NV16";
                break;
            case ImageFormat.NV21:
                name = "NV21";
                break;
            case ImageFormat.YUY2:
                name = "YUY2";
                break;
            case ImageFormat.YV12:
                name = "YV12";
                break;
            default:
                name = "UNKNOWN";
        }
        return name;
    }

    /**
     * Nv21格式转Bitmap
     * @param nv21 数据
     * @param width 宽
     * @param height 高
     * @param quality 图片质量，100为原始图片，0为最差图片
     * @return Bitmap对象
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int quality){
        Bitmap bmp = null;
        if (nv21 == null || nv21.length == 0 || width <= 0 || height <= 0){
            return bmp;
        }
        try {
            // Null strides mean rows are tightly packed, so nv21 should hold width*height*3/2
            // bytes.
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Goes through a JPEG encode and decode, so this path is slower than nv21ToBitmapFast.
            image.compressToJpeg(new Rect(0, 0, width, height), quality, stream);
            bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Nv21格式转Bitmap
     * @param nv21 数据
     * @param width 宽
     * @param height 高
     * @return Bitmap对象
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height){
        return nv21ToBitmap(nv21, width, height, 100);
    }

    /**
     * Nv21格式转Bitmap
     * @param context 上下文
     * @param nv21 数据
     * @param width 宽
     * @param height 高
     * @return Bitmap对象
     */
    public static Bitmap nv21ToBitmapFast(Context context, byte[] nv21, int width, int height){
        return nv21ToBitmapFast(context, nv21, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Nv21格式转Bitmap
     * @param context 上下文
     * @param nv21 数据
     * @param width 宽
     * @param height 高
     * @return Bitmap对象
     */
    public static Bitmap nv21ToBitmapFast(Context context, byte[] nv21, int width, int height, Bitmap.Config format){
        if (context == null || nv21 == null || nv21.length == 0 || width <= 0 || height <= 0){
            return null;
        }
        Bitmap bmpOut = null;
        try {
            // Compares Context instances, not equality, so passing a different Activity builds a
            // new RenderScript and new allocations.
            if (cxt == null || cxt != context) {
                cxt = context;
                // Destroying the previous RenderScript context frees its script and allocations too.
                if (rs != null) {
                    rs.destroy();
                }
                rs = RenderScript.create(context);
                yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
                // allocations belong to the previous RenderScript context
                yuvType = null;
            }

            // Allocations are sized on the first call for a context, and again when the frame's
            // buffer length, width or height changes.
            if (yuvType == null || in.getType().getX() != nv21.length || out.getType().getX() != width || out.getType().getY() != height) {
                // The input is a flat byte buffer of the whole frame, for example 640x480 NV21
                // gives 460800 bytes.
                yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
                in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
                rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
                out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }

            in.copyFrom(nv21);
            yuvToRgbIntrinsic.setInput(in);
            yuvToRgbIntrinsic.forEach(out);
            // copyTo needs a bitmap config matching the RGBA_8888 output. Other configs throw, and
            // the catch then returns null.
            bmpOut = Bitmap.createBitmap(width, height, format);
            out.copyTo(bmpOut);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bmpOut;
    }

    /**
     * 旋转
     * @param data nv21数据
     * @param width 宽
     * @param height 高
     * @param angle 角度
     */
    public static void nv21Rotate(byte[] data, int width, int height, int angle){
        // Angle must be within 0 to 360 inclusive. No output buffer is passed, so the rotated
        // frame is expected back in data, and nv21CropRound relies on that.
        if (data == null || width <= 0 || height <= 0 || angle < 0 || angle > 360){
            throw new IllegalArgumentException("传入参数有误");
        }
        NV21Utils.rotating(data, width, height, angle);
    }

    /**
     * 裁剪
     * @param inData 输入数据
     * @param outData 输出数据
     * @param inWidth 输入宽度
     * @param inHeight 输入高度
     * @param left 左起始坐标
     * @param top 上起始坐标
     * @param right 右起始坐标
     * @param bottom 下起始坐标
     */
    public static void nv21Crop(byte[] inData, byte[] outData, int inWidth, int inHeight, int left, int top, int right, int bottom){
        // Only the input is checked. outData and the crop coordinates are passed on unchecked.
        if (inData == null || inWidth <= 0 || inHeight <= 0){
            throw new IllegalArgumentException("传入参数有误");
        }
        NV21Utils.crop(inData, outData, inWidth, inHeight, left, top, right, bottom);
    }

    /**
     * 中心裁剪
     * @param inData 输入数据
     * @param outData 输出数据
     * @param inWidth 输入宽度
     * @param inHeight 输入高度
     * @param outWidth 裁剪宽度
     * @param outHeight 裁剪高度
     */
    public static void nv21CropCenter(byte[] inData, byte[] outData, int inWidth, int inHeight, int outWidth, int outHeight){
        if (inData == null || inWidth <= 0 || inHeight <= 0){
            throw new IllegalArgumentException("传入参数有误");
        }
        NV21Utils.crop(inData, outData, inWidth, inHeight, outWidth, outHeight);
    }

    /**
     * 中心裁剪
     * @param inData 输入数据
     * @param outData 输出数据
     * @param inWidth 输入宽度
     * @param inHeight 输入高度
     * @param orientation 角度
     * @param roundMargin 为方便包含全部原图内容，可以让裁剪出来的图片尺寸略大一些
     * @return 裁剪后的边长
     */
    public static int nv21CropRound(byte[] inData, byte[] outData, int inWidth, int inHeight, int orientation, int roundMargin){
        int tempWidth = inWidth;
        int tempHeight = inHeight;
        //旋转
        nv21Rotate(inData, tempWidth, tempHeight, orientation);
        // A quarter turn swaps the frame's width and height. 0, 180 and 360 keep them.
        if (orientation == 90 || orientation == 270){
            tempWidth = inHeight;
            tempHeight = inWidth;
        }
        //取直径的一半
        double r = (tempWidth > tempHeight ? tempHeight : tempWidth)/2;
        //通过勾股定理求出正方形的边长
        int tempSize = (int)Math.sqrt(r * r + r * r);
        tempSize += roundMargin;
        // NV21 chroma covers 2x2 pixel blocks, so the crop size is kept even: 339 becomes 338.
        if (tempSize % 2 != 0){
            tempSize--;
        }
        // Crops around the centre using the rotated dimensions.
        nv21CropCenter(inData, outData, tempWidth, tempHeight, tempSize, tempSize);
        return tempSize;
    }

}
