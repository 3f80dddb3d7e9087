/*
 * Extends a library camera view with a texture preview, clipping to an oval or rounded rectangle,
 * mirroring and rotation, all set from XML attributes or the setters. On API 21 and up the shape
 * comes from a view outline that reads isRound and radius each time it is computed, so the setters
 * only need to invalidate it. Below API 21, onDraw clips to a circle instead. Debug mode grabs a
 * single preview frame on the camera thread, hands a frozen copy to a main-thread handler, and
 * builds a text overlay and an NV21 thumbnail from it.
 */
package cn.ixlaren.lib.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

public class CameraView extends com.otaliastudios.cameraview.CameraView {

    private boolean debug;
    private float radius;
    private boolean isRound;
    private boolean horizontalMirror;
    private boolean verticalMirror;
    /**
     * Degrees, applied as view rotation about the view's pivot.
     */
    private float orientation;
    /**
     * Built once from the size measured at the first draw, then reused for later draws.
     */
    private Path roundPath;
    private TextView debugText;
    private ImageView debugImage;

    public CameraView(@NonNull Context context) {
        this(context, null);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A texture preview draws inside the view hierarchy, so the outline clip and the scale and
        // rotation transforms apply to the camera image.
        setPreview(Preview.TEXTURE);
        initialize(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    final int width = view.getMeasuredWidth();
                    final int height = view.getMeasuredHeight();
                    Rect rect = new Rect(0, 0, width, height);
                    // The oval fills the whole rect, so a non-square view gives an ellipse, for
                    // example 400x300 becomes a 400 by 300 ellipse rather than a circle.
                    if (isRound){
                        outline.setOval(rect);
                    }else {
                        outline.setRoundRect(rect, radius);
                    }
                }
            });
            // Clips the view's own drawing and its children, including the debug overlays, to the
            // outline above.
            setClipToOutline(true);
        }
    }

    private void initialize(@NonNull Context context, @Nullable AttributeSet attrs) {
        // With no attributes, every field keeps its default and no mirroring, rotation or debug
        // setup happens.
        if(isInEditMode() || attrs == null)return;
        setWillNotDraw(false);
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CameraView, 0, 0);
        isRound = a.getBoolean(R.styleable.CameraView_cameraRound, false);
        // Read as an integer and then stored as a float pixel radius for the rounded rectangle.
        radius = a.getInteger(R.styleable.CameraView_cameraRadius, 0);
        horizontalMirror = a.getBoolean(R.styleable.CameraView_cameraHorizontalMirror, false);
        verticalMirror = a.getBoolean(R.styleable.CameraView_cameraVerticalMirror, false);
        orientation = a.getFloat(R.styleable.CameraView_cameraOrientation, 0.0f);
        debug = a.getBoolean(R.styleable.CameraView_cameraDebug, false);
        a.recycle();
        // A scale of -1 flips the view about its pivot, which is the centre by default.
        if (horizontalMirror){
            setScaleX(-1);
        }
        if (verticalMirror){
            setScaleY(-1);
        }
        if (orientation != 0.0f){
            setOrientation(orientation);
        }
        // The handler field is already initialized here, because field initializers run after
        // super() and before the rest of the constructor.
        setDebug(debug);
    }

    @Override
    public void setLifecycleOwner(@NonNull LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
    }

    @Override
    public void setFacing(@NonNull Facing facing) {
        super.setFacing(facing);
    }

    public void setRadius(int radius){
        this.radius = radius;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
    }

    public float getRadius(){
        return radius;
    }

    public void setRound(boolean round){
        isRound = round;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
    }

    public boolean isRound(){
        return isRound;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        if (debug) {
            // Each call with true adds another one-shot processor.
            addFrameProcessor(new FrameProcessor() {
                @SuppressLint("WrongThread")
                @Override
                public void process(@NonNull Frame frame) {
                    Message message = new Message();
                    // The frame passed to process is only valid during the call, so a frozen copy
                    // is sent across threads.
                    message.obj = frame.freeze();
                    handler.sendMessage(message);
                    // Removing itself means only the first frame after enabling debug is captured.
                    removeFrameProcessor(this);
                }
            });
        }else {
            updateDebugInfo(false, null);
        }
    }

    public boolean isDebug(){
        return debug;
    }

    /**
     * Runs on the main looper because the overlay views may only be touched on the UI thread,
     * while frames arrive on the camera thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Passes the current debug flag, so if debug was switched off before this message
            // runs, the overlays are removed instead.
            updateDebugInfo(debug, (Frame)msg.obj);
            // The frozen copy is done with once shown.
            ((Frame)msg.obj).release();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if (roundPath == null){
                roundPath = new Path();
                // Centre and radius use integer division; a 400x300 view gets a circle centred at
                // (200,150) with radius 150.
                roundPath.addCircle(getMeasuredWidth()/2,
                        getMeasuredHeight()/2,
                        Math.min(getMeasuredWidth(), getMeasuredHeight())/2,
                        Path.Direction.CCW);
            }
            // REPLACE discards the previous clip, so this circle is the only clip region, whatever
            // isRound and radius are.
            canvas.clipPath(roundPath, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }

    public void setHorizontalMirror(boolean horizontalMirror){
        this.horizontalMirror = horizontalMirror;
        if (horizontalMirror) {
            setScaleX(-1);
        }else {
            setScaleX(1);
        }
    }

    public boolean isHorizontalMirror(){
        return horizontalMirror;
    }

    public void setVerticalMirror(boolean verticalMirror){
        this.verticalMirror = verticalMirror;
        if (verticalMirror) {
            setScaleY(-1);
        }else {
            setScaleY(1);
        }
    }

    public boolean isVerticalMirror(){
        return verticalMirror;
    }

    public void setOrientation(float orientation){
        this.orientation = orientation;
        setRotation(orientation);
    }

    public float getOrientation(){
        return orientation;
    }

    private void updateDebugInfo(boolean debug, Frame frame){
        if (debug) {
            if (debugText == null){
                debugText = new TextView(getContext());
                addView(debugText);
                // The params can be cast to FrameLayout's type because addView has just given the
                // child default params from this FrameLayout-based parent.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) debugText.getLayoutParams();
                params.setMargins(4, 4, 4, 4);
                debugText.setLayoutParams(params);
            }
            StringBuffer text = new StringBuffer();
            text.append("Camera id: ").append(getFacing().name().toLowerCase()).append("\n");
            text.append("Radius: ").append(radius).append("\n");
            text.append("Round: ").append(isRound).append("\n");
            text.append("Horizontal mirror: ").append(horizontalMirror).append("\n");
            text.append("Vertical mirror: ").append(verticalMirror).append("\n");
            text.append("Orientation: ").append(orientation).append("\n");
            text.append("Format: ").append(CameraUtils.format2Name(frame.getFormat())).append("\n");
            text.append("View size: ").append(getMeasuredWidth()).append("x").append(getMeasuredHeight()).append("\n");
            text.append("Frame size: ").append(frame.getSize().getWidth()).append("x").append(frame.getSize().getHeight()).append("\n");
            debugText.setText(text);

            if (debugImage == null){
                debugImage = new ImageView(getContext());
                debugImage.setImageDrawable(new ColorDrawable(Color.RED));
                debugImage.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(debugImage);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) debugImage.getLayoutParams();
                // Sized once to a third of the measured view, for example 720x1280 gives 240x426.
                params.width = getMeasuredWidth() / 3;
                params.height = getMeasuredHeight() / 3;
                params.gravity =  Gravity.BOTTOM| Gravity.END;
                params.setMargins(4, 4, 4, 4);
                debugImage.setLayoutParams(params);
            }
            // Only NV21 frames are turned into a bitmap, at full JPEG quality; other formats leave
            // the red placeholder or the previous image in place.
            if (frame.getFormat() == ImageFormat.NV21){
                debugImage.setImageBitmap(CameraUtils.nv21ToBitmap(frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight()));
            }
        }else {
            // Dropping the references makes a later debug pass create fresh overlay views.
            if (debugText != null){
                removeView(debugText);
                debugText = null;
            }
            if (debugImage != null){
                removeView(debugImage);
                debugImage = null;
            }
        }
    }

}
