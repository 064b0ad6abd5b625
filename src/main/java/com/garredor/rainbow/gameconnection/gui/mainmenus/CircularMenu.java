/*
 * Shows module titles on a rotatable CircleTextView and turns raw touches on it into drags, spins
 * and taps, with the selected module's icon shown in a circular-masked image at the center.
 * onTouch sends down, move and up events to touchStartDetected, dragDetected and releaseDetected,
 * which share the initial-touch and previous-angle fields. A release that is short in time and
 * distance becomes a tap; any other release hands the last angular speed to the circle as a spin.
 * The circle reports selection changes back through the delegate callbacks, which track
 * _currentModuleIndex and swap the icon on the UI thread. The zone radii are set only after the
 * first layout in onResume, so before then they are 0 and taps select nothing.
 */
package com.garredor.rainbow.gameconnection.gui.mainmenus;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.gui.customViews.CircleTextView;
import com.garredor.rainbow.gameconnection.gui.physics.DebugDrawView;
import com.garredor.rainbow.gameconnection.gui.physics.Physics;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;

import java.util.List;
import java.util.Vector;

import org.jbox2d.common.Vec2;

public class CircularMenu extends AbstractMainMenu implements
        View.OnTouchListener,
        CircleTextView.CircleTextViewDelegate {
    /**
     * A release counts as a tap only if it comes within this many milliseconds of the touch-down.
     */
    private static final long TAP_MAX_DURATION_MILLISECONDS = 250;
    /**
     * It must also be within this many pixels of the touch-down point on each axis separately, so
     * the allowed area is a square, not a circle.
     */
    private static final long TAP_MAX_DISTANCE = 10;

    /*UI Refs*/
    private CircleTextView  _moduleTitlesCircle;
    /**
     * Central icon, clipped by a circular mask so the selected module's icon appears round.
     */
    private AsynchronousImageView _iconImage;
    private DebugDrawView _debugDrawView;

    // Data and behavior
    private List<ModuleWrapper> _moduleWrapperList;
    /**
     * Radius in pixels under which a touch hits the central button: half the icon width minus a 55
     * dp margin. It can be negative if the icon is narrower than twice the margin.
     */
    private float _centralButtonZone;
    /**
     * Radius beyond which a tap is ignored as off the wheel: half the circle's width plus the same
     * margin.
     */
    private float _outsideWheelZone;


    // Drag interaction internals refs
    private long _previousEventTimestamp;
    /**
     * Angle of the previous move event, used to derive angular speed; reset to 0 on release.
     */
    private float _previousRadAngle;
    /**
     * Time and position of the ACTION_DOWN, compared at release to tell a tap from a drag.
     */
    private long _initialTouchTimestamp;
    private float _initialTouchX;
    private float _initialTouchY;
    /**
     * Angular speed in radians per second from the last two move events, handed to the spin on
     * release.
     */
    private double _latestSpeed;
    /**
     * False when the touch started on the central button while a module is selected, so that touch
     * cannot rotate the wheel.
     */
    private boolean _canDragWheel;
    /**
     * Index of the selected section, or -1 when none; set by the delegate callbacks.
     */
    private int _currentModuleIndex = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getModuleTitlesCircle needs the fragment view, which exists by onResume; it also finds
        // _iconImage, which is used below.
        final View circleView = getModuleTitlesCircle();// To be sure that the view is instantiated.
        // Measured sizes are valid only after layout, so the zones and mask are computed on the
        // next global layout, and the listener removes itself so this runs once per onResume.
        circleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the older name of the same call, used below
                // Jelly Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    circleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    circleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Path path = new Path();
                path.addCircle(_iconImage.getMeasuredWidth() / 2, _iconImage.getMeasuredHeight() / 2, _iconImage.getMeasuredWidth() / 2, Path.Direction.CCW);
                float errorMargin = 55;
                // Example: a 300 px wide icon with a margin that converts to 110 px gives a
                // central zone radius of 150 - 110 = 40 px.
                _centralButtonZone = (_iconImage.getMeasuredWidth()/2-Tools.getPixelsFromDip(errorMargin, getActivity()));
                _outsideWheelZone = _moduleTitlesCircle.getMeasuredWidth()/2+Tools.getPixelsFromDip(errorMargin, getActivity());
                _iconImage.applyImageMask(path);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view is looked up and wired again by getModuleTitlesCircle.
        _moduleTitlesCircle = null;
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_circular_menu;
    }


    /**
     * Lazily finds the child views on first use of each fragment view and wires touch and delegate
     * callbacks; needs getView() to be non-null.
     */
    private CircleTextView getModuleTitlesCircle() {
        // Null on first use and after onDestroyView, so each new fragment view is looked up and
        // wired exactly once.
        if (_moduleTitlesCircle == null) {
            final View fragView = getView();
            _moduleTitlesCircle     = (CircleTextView) fragView.findViewById(R.id.circularMenuTextView);
            _debugDrawView          = (DebugDrawView) fragView.findViewById(R.id.debug_draw_view);
            _iconImage              = (AsynchronousImageView) fragView.findViewById(R.id.circularMenuIconImage);

            // Make the debug view visible:
            _debugDrawView.setDrawingColor(Color.MAGENTA);
            // Stored in a static field on Physics, so it is shared across all instances.
            Physics.DEBUG_DRAW_VIEW = _debugDrawView;

            // This fragment is a CircleTextViewDelegate
            _moduleTitlesCircle._delegate = this;
            _moduleTitlesCircle.setOnTouchListener(this);
        }
        return _moduleTitlesCircle;
    }

    @Override
    public void layoutModuleList(List<ModuleWrapper> moduleWrapperList) {
        // Kept here so taps and the selection callback can map a section index back to a module.
        _moduleWrapperList = moduleWrapperList;
        CircleTextView circularTextView = getModuleTitlesCircle();
        // Build the list of strings out of the module list
        Vector<String> moduleTitleList = new Vector<String>();
        // Titles keep list order, so section index i matches module i.
        for (ModuleWrapper mod:moduleWrapperList) {
            moduleTitleList.add(mod.getTitle());
        }
        circularTextView.addStringSections(moduleTitleList);
    }

    private float radAngleFromLocation(float x, float y, View withinView) {
        // Angle of a point around the view's center, in [0, 2π), measured clockwise from straight
        // up because screen y grows downward. Example: a point directly above center gives
        // atan2(-h, 0) = -π/2, plus π/2 = 0; a point to the right gives π/2.
        float xRelativeToCenter = (x - (withinView.getWidth() / 2));
        float yRelativeToCenter = (y - (withinView.getHeight() / 2));
        float radAngle = (float) (Math.atan2(yRelativeToCenter, xRelativeToCenter) + Math.PI/2f);
        // Only the upper-left quarter goes negative. Example: up-left at 45° gives -3π/4 + π/2 =
        // -π/4, which becomes 7π/4.
        if (radAngle < 0) {
            radAngle += Math.PI*2f;// Switch to positive angle value
        }
        return radAngle;
    }


    // ------------------------------------------------------------------------------
    // MARK:- Touch processing
    // ------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {

        if(touchedView == getModuleTitlesCircle()) {

            if(_circleGestureDetector != null) {
                _circleGestureDetector.onTouchEvent(event);
            }

            final float x = event.getX();
            final float y = event.getY();

            // getActionMasked strips the pointer index, so extra-finger ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP events fall through the switch unhandled.
            final int actionEvent = event.getActionMasked();
            switch (actionEvent) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartDetected(x, y, touchedView, event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    releaseDetected(x, y, touchedView, event);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    dragDetected(x, y, touchedView, event);
                    break;
                }
            }
        }
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this listener.
        return true;
    }

    /*Process tap on the view*/
    private boolean tapDetected(float x, float y, View withinView) {
        // Returns true only when a title section was tapped and the circle accepted it; a center
        // tap opens the module but still returns false.
        boolean accepted = false;
        if(_moduleWrapperList != null && withinView == _moduleTitlesCircle) {
            // Distant from center ?
            float distanceFromCenter = distanceFromViewCenter( x, y, withinView);
            // Tapping the center while a module is selected opens that module through the
            // delegate.
            if (distanceFromCenter < _centralButtonZone && _currentModuleIndex >= 0) {
                moduleWasSelected(_moduleWrapperList.get(_currentModuleIndex));
            } else if(distanceFromCenter < _outsideWheelZone){// Did we touch a module name ?
                float[] points = new float[] {x, y};
                // The point is mapped in place through the circle's inner transform before its
                // angle is taken.
                getModuleTitlesCircle().applyInnerTransformToPoints(points);
                x = points[0];
                y = points[1];
                float radAngle = radAngleFromLocation(x, y, withinView);
                int buttonIndex = _moduleTitlesCircle.getSectionIndexFromRadAngle(radAngle);
                // Keeps the later list lookup from receiving a section index past the end of the
                // module list.
                if(buttonIndex < _moduleWrapperList.size()) {
                    accepted = _moduleTitlesCircle.selectSectionAtIndex(buttonIndex);
                }
            }

            Log.d("CircularMenu", "tapDetected at x=" + x + " y=" + y + " on view:" + withinView);
        }
        return accepted;
    }

    /**
     * Distance from the center of the given view in pixels units.
     */
    private float distanceFromViewCenter(float x, float y, View withinView) {
        // Example: point (130, 40) in a 200 x 200 view gives an offset of (30, -60) and a distance
        // of sqrt(4500) ≈ 67.1 px.
        Vec2 offsetToWheelCenter = new Vec2(
                x - withinView.getMeasuredWidth() / 2,
                y - withinView.getMeasuredHeight() / 2);
        return (float) Math.hypot(
                Math.abs(offsetToWheelCenter.x),
                Math.abs(offsetToWheelCenter.y));
    }

    private void touchStartDetected(float x, float y, View touchedView, MotionEvent event) {
        Log.d("CircularMenu", "touchDownDetected");
        _initialTouchTimestamp = event.getEventTime();
        _initialTouchX = x;
        _initialTouchY = y;

        if (touchedView == getModuleTitlesCircle()) {
            float distanceFromCenter = distanceFromViewCenter(x, y, touchedView);
            // Uses the same test as the center tap in tapDetected, so a touch that may open the
            // selected module cannot also turn the wheel.
            if (distanceFromCenter < _centralButtonZone && _currentModuleIndex >= 0) {
                _canDragWheel = false;
            } else {
                _canDragWheel = true;
            }
        }
    }

    private void dragDetected(float x, float y, View touchedView, MotionEvent event) {
        CircleTextView circleView   = getModuleTitlesCircle();
        long timestamp              = event.getEventTime();
        // Moves belonging to a touch that started on the central button are ignored.
        if(touchedView == circleView && _canDragWheel) {
            float radAngle      = radAngleFromLocation(x,y,touchedView);
            circleView.dragToAngle(radAngle);
            // 0 marks the first move since a release, where no previous angle exists, so that move
            // only records a baseline.
            if (_previousEventTimestamp > 0) {
                float radDelta = (radAngle - _previousRadAngle);
                long timeDelta = (event.getEventTime() - _previousEventTimestamp);
                if (timeDelta > 0) {
                    final int multiplyToAccelerate = 1000;
                    // Example: 0.05 rad over 16 ms gives 0.05 / 16 * 1000 ≈ 3.1 rad/s. A zero time
                    // delta keeps the previous speed.
                    _latestSpeed = (radDelta / timeDelta) * multiplyToAccelerate;
                }
                // Every move after the first clears the circle's current selection.
                circleView.deselectCurrentIndex();
            }
            _previousRadAngle = radAngle;
            _previousEventTimestamp = timestamp;
        }
    }

    private void releaseDetected(float x, float y, View touchedView, MotionEvent event) {
        CircleTextView circleView   = getModuleTitlesCircle();

        if(touchedView == circleView) {

            // The circle's drag state is released at the lift point before the code decides
            // between tap and spin.
            circleView.releaseAttachments(x, y);

            float dragTime = event.getEventTime() - _initialTouchTimestamp;

            Log.d("CircularMenu", "releaseDetected drag time " + dragTime);
            // Example: a touch-down at (100,100) and a release at (106,95) 200 ms later is a tap.
            // A release 300 ms later, or 11 px away on either axis, spins instead.
            if ((event.getEventTime() - _initialTouchTimestamp <= TAP_MAX_DURATION_MILLISECONDS
                    && Math.abs(event.getX() - _initialTouchX) <= TAP_MAX_DISTANCE
                    && Math.abs(event.getY() - _initialTouchY) <= TAP_MAX_DISTANCE)) {

                tapDetected(x, y, touchedView);

            } else {
                // The spin uses the last speed computed in dragDetected.
                circleView.addSpinningBehavior(_latestSpeed);
            }

            // Reset so the next gesture's first move sets a new baseline instead of computing
            // speed against this one.
            _previousEventTimestamp = 0;
            _previousRadAngle = 0;

        }
    }

    private boolean _imageMaskHasBeenApplied = false;
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    }

    /**
     * Applies the circular mask only on the first call for this fragment instance. The center
     * comes from the current width and height, and the radius from the measured width.
     */
    private void applyImageMaskIfNeeded() {
        if(!_imageMaskHasBeenApplied) {
            _imageMaskHasBeenApplied = true;
            Path path = new Path();
            path.addCircle(_iconImage.getWidth() / 2, _iconImage.getHeight() / 2, _iconImage.getMeasuredWidth() / 2, Path.Direction.CCW);
            _iconImage.applyImageMask(path);
        }
    }

    // ------------------------------------------------------------------------------
    // MARK:- CircleTextViewDelegate
    // ------------------------------------------------------------------------------

    @Override
    public void selectedSectionAtIndex(final int index, CircleTextView.DrawnTextSection section) {
        // Set at once on the calling thread so a following center tap sees it; only the icon work
        // is posted.
        _currentModuleIndex = index;
        // Posted to the view's queue so the mask and image load run on the UI thread; getView()
        // must be non-null at the time of the call.
        getView().post(new Runnable() {
            @Override
            public void run() {
                applyImageMaskIfNeeded();
                _iconImage.loadImageFromURLString(_moduleWrapperList.get(index).getIconURL());
            }
        });
    }

    @Override
    public void deselectedSectionAtIndex(int index, CircleTextView.DrawnTextSection section) {
        // -1 turns off the central-button tap and lets touches on the center drag the wheel.
        _currentModuleIndex = -1;
        getView().post(new Runnable() {
            @Override
            public void run() {
                _iconImage.loadImageFromURLString(null);
            }
        });
    }

    // ------------------------------------------------------------------------------
    // MARK:- Gesture detector
    // ------------------------------------------------------------------------------

    private GestureDetectorCompat _circleGestureDetector;

}
