/*
 * Camera preview widget built on the otaliastudios CameraView: the constructor forces a texture
 * preview, reads XML attributes for roundness, corner radius, mirroring, rotation and debug mode,
 * and clips the picture to an oval or rounded outline on API 21+, or to a circular path drawn in
 * onDraw below that. Mirroring and rotation are plain view transforms, so they also move any child
 * overlays. With debug on, setDebug adds a text overlay and a thumbnail image, then registers a
 * listener and a frame processor. The frame processor records frame sizes on the camera thread and
 * posts decoded NV21 bitmaps to the main thread. onMeasure lays out both overlays and refreshes
 * the text with the view and frame sizes.
 */
package cn.ixlaren.lib.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

/**
 * 相机控件，可选圆角/圆形，本质使用的是CameraView
 */
public class CameraView extends com.otaliastudios.cameraview.CameraView {
    private boolean debug; // debug调试模式
    private float radius; // 边框的圆角
    private boolean isRound; // 是否圆形相机
    private Path roundPath; // 用于在API21以下画圆形的Path
    private boolean horizontalMirror; // 是否相机控件要水平镜像
    private boolean verticalMirror; // 是否相机控件要垂直镜像
    private float orientation; // 相机控件要旋转的角度
    private boolean outOrientationAutoProcess = true; // 是否自动处理输出朝向，默认：是
    private TextView cameraInfoView; // 相机朝向、尺寸信息
    private ImageView frameImage; // debug=true时用于显示相机获取到的帧图像
    private Handler handler = new Handler(Looper.getMainLooper());

    public int viewWidth; // 相机控件宽度（像素）
    public int viewHeight; // 相机控件高度（像素）
    /**
     * Volatile because these are written from the frame-processing thread and read on the main
     * thread by updateDebugMsg; both stay 0 until the first frame arrives.
     */
    public volatile int frameWidth; // 相机输出的帧宽度（像素）
    public volatile int frameHeight; // 相机输出的帧高度（像素）

    /**
     * 相机每一帧帧数据回调处理
     */
    private FrameProcessor frameProcessor = new FrameProcessor() {
        @Override
        public void process(@NonNull Frame frame) {
            // The size is stored before the format check, so the debug text shows it even when the
            // frame is then rejected.
            frameWidth = frame.getSize().getWidth();
            frameHeight = frame.getSize().getHeight();
            if (frame.getFormat() == ImageFormat.NV21) {
                byte[] data = frame.getData();
                int width = frame.getSize().getWidth();
                int height = frame.getSize().getHeight();
                // Decodes a fresh bitmap for every frame; it is final so the posted Runnable can
                // capture it.
                final Bitmap bitmap = CameraUtils.nv21ToBitmapFast(getContext(), data, width, height);
                // Frames come on the camera's worker thread; the image view is set on the main one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        frameImage.setImageBitmap(bitmap);
                    }
                });
            } else {
                // Any frame format other than NV21 ends processing with a RuntimeException instead
                // of drawing a thumbnail.
                throw new RuntimeException("未支持Camera frame 格式：" + frame.getFormat() + ", 请使用 ImageFormat.NV21 格式");
            }
        }
    };

    /**
     * 打开相机的监听
     */
    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            // Refreshes the overlay text once the camera is open; registered only while debug is
            // on.
            updateDebugMsg();
        }
    };

    public CameraView(@NonNull Context context) {
        this(context, null);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Texture preview is chosen before attributes are applied; the outline clipping below is
        // what shapes it.
        setPreview(Preview.TEXTURE);
        initialize(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Uses the measured size, so the outline matches the last layout; e.g. 300x200
                    // with radius 20 gives a 300x200 rect with 20 px corners, or an ellipse
                    // filling it when round.
                    int curW = view.getMeasuredWidth();
                    int curH = view.getMeasuredHeight();
                    Rect rect = new Rect(0, 0, curW, curH);
                    if (isRound) {
                        outline.setOval(rect);
                    } else {
                        outline.setRoundRect(rect, radius);
                    }
                }
            });
            // Without this the outline would only affect shadows, not clip the camera picture.
            setClipToOutline(true);
        }
    }

    /**
     * 初始化
     */
    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // In the layout editor, or when built from code without attributes, every field keeps its
        // default and onDraw is not re-enabled.
        if (isInEditMode() || attrs == null) return;
        // Containers skip onDraw by default; the pre-21 circular clip in onDraw needs it to run.
        setWillNotDraw(false);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CameraView, 0, 0);
        isRound = typedArray.getBoolean(R.styleable.CameraView_cameraRound, false);
        // Read as an integer and stored as a float for Outline.setRoundRect.
        radius = typedArray.getInteger(R.styleable.CameraView_cameraRadius, 0);
        horizontalMirror = typedArray.getBoolean(R.styleable.CameraView_cameraHorizontalMirror, false);
        verticalMirror = typedArray.getBoolean(R.styleable.CameraView_cameraVerticalMirror, false);
        orientation = typedArray.getFloat(R.styleable.CameraView_cameraOrientation, 0);
        outOrientationAutoProcess = typedArray.getBoolean(R.styleable.CameraView_cameraOutOrientationAutoProcess, true);
        debug = typedArray.getBoolean(R.styleable.CameraView_cameraDebug, false);
        typedArray.recycle();
        if (horizontalMirror) {
            setScaleX(-1);
        }
        if (verticalMirror) {
            setScaleY(-1);
        }
        if (orientation != 0) {
            setOrientation(orientation);
        }
        if (debug) {
            // The field assignment above does not create the overlays or register callbacks;
            // setDebug does.
            setDebug(debug); // 再一次调用，因为debug为true时需要把listener加上去
        }
    }

    @Override
    public void setLifecycleOwner(@NonNull LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
    }

    @Override
    public void setFacing(@NonNull Facing facing) {
        super.setFacing(facing);
    }

    /**
     * 设置圆角
     */
    public void setRadius(int radius) {
        // API 21+ rebuilds the outline from the new value; below 21 onDraw always clips to a
        // circle and ignores the radius.
        this.radius = radius;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
    }

    /**
     * 获取圆角
     */
    public float getRadius() {
        return this.radius;
    }

    /**
     * 设置是否圆形
     */
    public void setRound(boolean isRound) {
        this.isRound = isRound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
    }

    /**
     * 获取是否是圆形
     */
    public boolean isRound() {
        return this.isRound;
    }

    /**
     * 设置是否开启debug模式
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        if (debug) {
            if (cameraInfoView == null) {
                cameraInfoView = new TextView(getContext());
                addView(cameraInfoView);
                frameImage = new ImageView(getContext());
                frameImage.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(frameImage);
            }
            // Removing first means repeated setDebug(true) calls keep a single registration of
            // each callback.
            removeCameraListener(cameraListener);
            removeFrameProcessor(frameProcessor);
            addCameraListener(cameraListener);
            addFrameProcessor(frameProcessor);
        } else {
            // Only the callbacks are detached; overlays created earlier remain as children.
            removeCameraListener(cameraListener);
            removeFrameProcessor(frameProcessor);
        }
    }

    /**
     * 获取是否是debug模式
     */
    public boolean isDebug() {
        return debug;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 低版本不支持outline裁剪，需要手动裁剪为圆形
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (roundPath == null) {
                roundPath = new Path();
                // Built once from the first measured size, using integer halves: 300x200 gives
                // centre (150,100) and radius 100, so the circle uses the shorter side.
                roundPath.addCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2, Path.Direction.CCW);
            }
            // REPLACE discards any clip already on the canvas and uses the circle alone.
            canvas.clipPath(roundPath, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }

    /**
     * 设置是否水平翻转相机画面
     */
    public void setHorizontalMirror(boolean horizontalMirror) {
        this.horizontalMirror = horizontalMirror;
        if (horizontalMirror) {
            // A scale of -1 flips the whole view about its pivot, debug overlays included; 1
            // restores it.
            setScaleX(-1);
        } else {
            setScaleX(1);
        }
    }

    /**
     * 获取水平翻转相机画面
     *
     * @return 返回true表示水平翻转，否则为false表示正常
     */
    public boolean isHorizontalMirror() {
        return this.horizontalMirror;
    }

    /**
     * 设置是否垂直翻转相机画面
     */
    public void setVerticalMirror(boolean verticalMirror) {
        this.verticalMirror = verticalMirror;
        if (verticalMirror) {
            // Same as the horizontal case but on the Y axis.
            setScaleY(-1);
        } else {
            setScaleY(1);
        }
    }

    /**
     * 获取是否垂直翻转相机画面
     *
     * @return 返回true表示垂直翻转，否则为false表示正常
     */
    public boolean isVerticalMirror() {
        return this.verticalMirror;
    }

    /**
     * 设置要旋转的角度
     */
    public void setOrientation(float degrees) {
        this.orientation = degrees;
        // Rotation is a view transform, so it turns the view and its children, not the frames the
        // camera outputs.
        setRotation(degrees);
    }

    /**
     * 获取要旋转的角度
     */
    public float getOrientation() {
        return this.orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recorded for the debug text after super has measured.
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
        if (debug) {
            // Reached only after setDebug(true) created both overlays; the casts rely on the
            // children carrying FrameLayout.LayoutParams.
            FrameLayout.LayoutParams cameraInfoViewLayoutParams = (FrameLayout.LayoutParams) cameraInfoView.getLayoutParams();
            cameraInfoViewLayoutParams.setMargins(4, 4, 4, 4);
            cameraInfoView.setLayoutParams(cameraInfoViewLayoutParams);
            FrameLayout.LayoutParams frameImageLayoutParams = (FrameLayout.LayoutParams) frameImage.getLayoutParams();
            // The thumbnail is a third of the view in each direction, e.g. 900x600 gives 300x200
            // in the bottom end corner with 4 px margins.
            frameImageLayoutParams.width = getMeasuredWidth() / 3;
            frameImageLayoutParams.height = getMeasuredHeight() / 3;
            frameImageLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
            frameImageLayoutParams.setMargins(4, 4, 4, 4);
            frameImage.setLayoutParams(frameImageLayoutParams);
            updateDebugMsg();
        }
    }

    private void updateDebugMsg() {
        // Lowercased facing enum name, e.g. BACK becomes "back".
        String cameraId = getFacing().name().toLowerCase();
        StringBuffer sb = new StringBuffer();
        sb.append("Camera id: ").append(cameraId).append("\n");
        sb.append("View size: ").append(viewWidth).append("x").append(viewHeight).append("\n");
        sb.append("Frame size: ").append(frameWidth).append("x").append(frameHeight).append("\n");
        // Shows view size from the latest onMeasure and frame size from the latest processed
        // frame.
        cameraInfoView.setText(sb);
    }
}
