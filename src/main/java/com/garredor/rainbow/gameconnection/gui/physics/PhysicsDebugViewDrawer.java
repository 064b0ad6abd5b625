/*
 * Draws JBox2D debug geometry on a DebugDrawView. Each callback converts world coordinates to
 * screen pixels through Physics.worldToScreen, then builds an Android Path or a bounding Rect and
 * hands it to VIEW_CANVAS. Every call is logged at verbose level, and nothing is handed over while
 * VIEW_CANVAS is null. drawCircle and drawPoint both end in drawSolidCircle, and solid polygons
 * reuse the outline drawing. Transforms and strings are ignored, and colors are never used.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import org.jbox2d.callbacks.DebugDraw;
import org.jbox2d.common.Color3f;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

public class PhysicsDebugViewDrawer extends DebugDraw {
    /**
     * Static handle to the most recently constructed drawer; each new instance overwrites it.
     */
    public static PhysicsDebugViewDrawer screen;
    /**
     * Drawing target; while it is null, shapes are still converted and logged but never handed
     * over.
     */
    public DebugDrawView VIEW_CANVAS;
    private static final String TAG = "Box2D";

    public PhysicsDebugViewDrawer() {
        // No viewport transform is given to the base class, because coordinates are converted with
        // Physics.worldToScreen instead.
        super(null);
        screen = this;
        // Sets the inherited debug-draw flag mask to 31, which selects which kinds of debug data
        // the world reports to this drawer.
        setFlags(31);
    }

    @Override
    public void drawCircle(Vec2 position, float radius, Color3f color) {
        // The null axis passes through to addCircle, so plain circles carry no orientation line.
        drawSolidCircle(position, radius, null, color);
    }

    @Override
    public void drawSegment(Vec2 p1, Vec2 p2, Color3f color) {
        Vec2 start = Physics.worldToScreen(p1);
        Vec2 end = Physics.worldToScreen(p2);
        if (VIEW_CANVAS != null) {
            Path p = new Path();
            p.setLastPoint(start.x, start.y);
            // Each end of the segment gets a circle marker with a radius of 2 pixels.
            p.addCircle(start.x, start.y, 2, Path.Direction.CW);
            p.lineTo(end.x, end.y);
            p.addCircle(end.x, end.y, 2, Path.Direction.CW);
            VIEW_CANVAS.addPath(p);
        }
        Log.v(TAG, "drawSegment from " + start + " to " + end);
    }

    @Override
    public void drawSolidCircle(Vec2 center, float radius, Vec2 axis, Color3f color) {
        Vec2 screen_center = Physics.worldToScreen(center);
        // The float overload scales a length, so the radius is converted without any position
        // offset.
        float screen_radius = Physics.worldToScreen(radius);
        if (VIEW_CANVAS != null) {
            // The bounding square is truncated to whole pixels; for example, center (10.7, 20.2)
            // with radius 5.5 gives left 5, top 14, right 16, bottom 25.
            Rect square = new Rect(
                    (int) (screen_center.x - screen_radius), //left
                    (int) (screen_center.y - screen_radius), //top
                    (int) (screen_center.x + screen_radius), //right
                    (int) (screen_center.y + screen_radius) //bottom
            );
            VIEW_CANVAS.addCircle(square, axis);
        }
        Log.v(TAG, "CIRCLE Center (" + screen_center.toString() + ") radius " + screen_radius);
    }

    @Override
    public void drawPolygon(Vec2[] vertices, int vertexCount, Color3f color) {
        Path p = new Path();

        for (int i = 0; i < vertexCount; i += 1) {
            // The last vertex wraps to index 0 so the outline closes; with vertexCount 4, i = 3
            // gives index2 = 0.
            int index2 = i + 1 < vertexCount ? i + 1 : i + 1 - vertexCount;
            Vec2 start = Physics.worldToScreen(vertices[i]);
            Vec2 end = Physics.worldToScreen(vertices[index2]);
            // Each edge restarts at its own first point, so the path is a series of separate
            // edges.
            p.setLastPoint(start.x, start.y);
            p.lineTo(end.x, end.y);
        }
        if (VIEW_CANVAS != null) {
            VIEW_CANVAS.addPath(p);
        }
        Log.v(TAG, "drawPolygon");

    }

    @Override
    public void drawSolidPolygon(Vec2[] vertices, int vertexCount, Color3f color) {
        // Solid polygons are drawn as outlines only, with no fill.
        drawPolygon(vertices, vertexCount, color);

    }

    @Override
    public void drawTransform(Transform xf) {

    }

    @Override
    public void drawString(float x, float y, String s, Color3f color) {
    }

    @Override
    public void drawPoint(Vec2 position, float dim, Color3f color) {
        // The dim argument is ignored; a fixed world radius of 10 is passed on and converted like
        // any other circle.
        drawCircle(position, 10, color);
        Log.v(TAG, "drawPoint");
    }

}
