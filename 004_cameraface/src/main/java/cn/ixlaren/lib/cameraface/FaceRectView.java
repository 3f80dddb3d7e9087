package cn.ixlaren.lib.cameraface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: the rectangles of the faces last found.
 */
public class FaceRectView extends View {
    private final Paint paint = new Paint();
    private volatile List<Rect> rects = new ArrayList<>();

    public FaceRectView(Context context) {
        super(context);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    /**
     * Called from the frame thread; the view draws them on the main thread.
     */
    public void setRects(List<Rect> rects) {
        this.rects = rects;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Rect rect : rects) {
            canvas.drawRect(rect, paint);
        }
    }
}
