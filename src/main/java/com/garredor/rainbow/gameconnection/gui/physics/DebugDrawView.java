/*
 * Overlay view that collects rectangles, circles and paths from any thread and strokes them all
 * with one shared paint on each draw. Every add and cleanSlate changes the lists under the view's
 * own monitor and then posts a redraw, and onDraw iterates under that same monitor.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

import org.jbox2d.common.Vec2;

public class DebugDrawView extends View {
    Vector<Rect> _rectList = new Vector<Rect>();
    Vector<Rect> _circleList = new Vector<Rect>();
    Vector<Path> _pathList = new Vector<Path>();

    private Paint _paint = new Paint();

    public DebugDrawView(Context context) {
        super(context);
        sharedConstructor();
    }

    public DebugDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DebugDrawView(Context context, AttributeSet attrs, int defStyle, int anotherStyle) {
        super(context, attrs, defStyle, anotherStyle);
        sharedConstructor();
    }

    public DebugDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor();
    }

    private void sharedConstructor() {
        // Outlines only, 2 pixels wide and black until setDrawingColor changes it.
        _paint.setStrokeWidth(2);
        _paint.setColor(Color.BLACK);
        _paint.setStyle(Paint.Style.STROKE);
    }

    public void setDrawingColor(int color) {
        // One paint serves all shapes, so the new colour applies on the next draw to everything,
        // including shapes added earlier.
        _paint.setColor(color);
    }

    /**
     * Clears under the monitor used by add and onDraw, so a draw never sees the lists change.
     */
    public void cleanSlate() {
        synchronized (this) {
            _rectList.clear();
            _circleList.clear();
            _pathList.clear();
        }
        postInvalidate();
    }

    public void addRect(Rect rect) {
        synchronized (this) {
            _rectList.add(rect);
        }
        postInvalidate();
    }

    public void addCircle(Rect circle, Vec2 axis) {
        synchronized (this) {
            _circleList.add(circle);
        }
        postInvalidate();
    }

    public void addPath(Path path) {
        synchronized (this) {
            _pathList.add(path);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {

            // Rectangles first, then circles, then paths, so paths are painted over the others.
            for (Rect r : this._rectList) {
                canvas.drawRect(r, _paint);
            }
            for (Rect circle : this._circleList) {
                // The circle fits inside the rectangle: a 40 x 30 rectangle gives radius min(20,
                // 15) = 15 around its centre.
                int radius = Math.min(circle.width() / 2, circle.height() / 2);

                canvas.drawCircle(circle.centerX(), circle.centerY(), radius, _paint);
            }
            for (Path p : this._pathList) {
                canvas.drawPath(p, _paint);
            }
        }
    }
}
