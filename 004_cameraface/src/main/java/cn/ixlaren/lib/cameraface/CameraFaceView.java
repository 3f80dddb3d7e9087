/*
 * Extends the camera preview to run face detection on each frame and pass the results to
 * registered listeners. Layout attributes set which extras are attached to each face and how face
 * crops are rotated. An engine is then created through a callback, a DrawHelper is built when the
 * camera opens, and a frame processor ties these together. Each frame's detected faces go to the
 * rect overlay when both the overlay and the helper exist. When any faces are found, the live ones
 * are cropped from the frame bitmap and handed to every FaceListener.
 */
package cn.ixlaren.lib.cameraface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.ixlaren.lib.camera.CameraView;
import cn.ixlaren.lib.face.FaceEngine;
import cn.ixlaren.lib.face.arc.ArcFaceEngine;
import cn.ixlaren.lib.face.arc.CreateCallback;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraFaceView extends CameraView {

    private FaceEngine faceEngine;

    /**
     * Copy-on-write, so the frame processor iterates over a snapshot while addFaceListener adds
     * entries, without a ConcurrentModificationException.
     */
    private List<FaceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Null until the camera opens, and until then no rects are pushed to the overlay.
     */
    private DrawHelper drawHelper;

    private FaceRectView faceRectView;

    /**
     * These flags are not read from attributes, so the constructor's overlay and thumbnail
     * branches follow these initial values.
     */
    private boolean showFaceRectEnable = true;
    private boolean showCameraImageEnable = false;
    private boolean showFaceEnable = true;
    private boolean faceBitmapEnable, faceBase64Enable;
    /**
     * Both default to 0 when the attribute is absent. faceOrientation is passed to
     * FaceUtils.rotate for each face crop.
     */
    private int faceOrientation, livenessDetect;

    private ImageView cameraImage;

    public CameraFaceView(@NonNull Context context) {
        this(context, null);
    }

    public CameraFaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);

        // This runs after initialize, so the overlay is still added in edit mode, where initialize
        // returns early.
        if (showFaceRectEnable) {
            faceRectView = new FaceRectView(context);
            addView(faceRectView);
        }
        if (showCameraImageEnable) {
            cameraImage = new ImageView(context);
            addView(cameraImage);
        }
    }

    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // Clearing the will-not-draw flag lets this layout run its own onDraw.
        setWillNotDraw(false);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CameraFaceView, 0, 0);

        faceBase64Enable = typedArray.getBoolean(R.styleable.CameraFaceView_cameraFaceBase64Enable, false);
        faceBitmapEnable = typedArray.getBoolean(R.styleable.CameraFaceView_cameraFaceBitmapEnable, false);
        faceOrientation = typedArray.getInteger(R.styleable.CameraFaceView_cameraFaceOrientation, 0);
        livenessDetect = typedArray.getInteger(R.styleable.CameraFaceView_cameraFaceLivenessDetect, 0);
        // Recycled once all four values are read, so the typed array must not be used after this.
        typedArray.recycle();

        // On error only a log line is written and faceEngine stays null, so every later frame is
        // skipped.
        ArcFaceEngine.create(getContext(), new CreateCallback() {
            @Override
            public void onSuccess(ArcFaceEngine engine) {
                faceEngine = engine;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(CameraFaceView.class.getSimpleName(), errorCode + ": " + errorMsg);
            }
        });

        addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                // The measured size at the moment the camera opens is used for both size pairs
                // given to DrawHelper.
                int width = CameraFaceView.this.getMeasuredWidth();
                int height = CameraFaceView.this.getMeasuredHeight();
                drawHelper = new DrawHelper(width, height, width, height, 270, 0, true, true, true);
            }
        });

        this.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull final Frame frame) {
                // Frames that come before the engine is made, or after making it failed, are skipped.
                if (faceEngine == null) {
                    return;
                }
                byte[] data = frame.getData();
                int w = frame.getSize().getWidth();
                int h = frame.getSize().getHeight();
                List<cn.ixlaren.lib.face.Face> faces = faceEngine.detectFaces(data, w, h);
                // The overlay is updated on every processed frame, whatever detectFaces returns.
                if (faceRectView != null && drawHelper != null) {
                    faceRectView.setRects(drawHelper.adjustRects(faces));
                }
                if (faces != null && faces.size() > 0) {
                    // Listeners are called only when at least one face was detected, but the list
                    // they get is empty when none of those faces is live.
                    List<Face> finalFaces = processFaces(data, w, h, faces);
                    for (FaceListener listener : listeners) {
                        listener.detectFaces(finalFaces);
                    }
                }
            }
        });
    }

    /**
     * Synchronized, so calls run one at a time. The NV21 frame is turned into one bitmap per call,
     * each live face is cropped from it, and faces that are not live are left out of the result.
     */
    private synchronized List<Face> processFaces(byte[] frame, int width, int height, List<cn.ixlaren.lib.face.Face> faces) {
        List<Face> faceList = new ArrayList<>();
        Bitmap srcBitmap = FaceUtils.nv21ToBitmap(getContext(), frame, width, height);

        for (cn.ixlaren.lib.face.Face f : faces) {
            Face face = new Face(f);
            // Non-live faces skip both the cropping and the result list.
            if (face.isLive()) {
                // Only the part of the face inside the frame bitmap is cropped, as createBitmap
                // throws for a rectangle over its edge.
                Rect rect = new Rect(f.getRect());
                // For example, a face rect (-20, 40, 100, 200) on a 640x480 frame becomes (0, 40,
                // 100, 200), which gives a 100x160 crop.
                rect.intersect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(srcBitmap, rect.left, rect.top, rect.width(), rect.height());
                // If rotation returns null, the face gets neither a bitmap nor Base64, but it is
                // still added to the list.
                bitmap = FaceUtils.rotate(bitmap, faceOrientation, bitmap.getWidth(), bitmap.getHeight(), true);
                if (bitmap != null) {
                    if (faceBitmapEnable) {
                        face.setBitmap(bitmap);
                    }

                    if (faceBase64Enable) {
                        face.setBase64(FaceUtils.bitmap2Base64(bitmap));
                    }
                }

                faceList.add(face);
            }
        }

        // The source is recycled only after every crop has been made from it.
        if (srcBitmap != null) {
            srcBitmap.recycle();
        }

        return faceList;
    }

    /**
     * The list accepts duplicates, so a listener added twice receives each face list twice.
     */
    public void addFaceListener(@NonNull FaceListener faceListener) {
        listeners.add(faceListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // cameraImage exists only when this flag was true at construction. For example, a 900x1200
        // view gives a 300x400 thumbnail in the top-left corner.
        if (showCameraImageEnable) {
            FrameLayout.LayoutParams cameraImageLinearParams = (FrameLayout.LayoutParams) cameraImage.getLayoutParams();
            cameraImageLinearParams.width = getMeasuredWidth() / 3;
            cameraImageLinearParams.height = getMeasuredHeight() / 3;
            cameraImageLinearParams.gravity = Gravity.LEFT | Gravity.TOP;
            cameraImage.setLayoutParams(cameraImageLinearParams);
        }
    }
}
