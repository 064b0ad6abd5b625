/*
 * Android view that mirrors a JBox2D body created by the physics thread. The body arrives through
 * onBodyCreation. rotateObjectToAngle stores the body's angle, and onDraw rotates the canvas about
 * the view centre by that angle plus an offset before subclasses paint. On top of this the view
 * offers spring attachment, spin and finger-drag helpers, which queue joints through Physics or
 * act on the body directly. A drag is a series of dragToAngle calls ended by releaseAttachments,
 * and a spin starts with addSpinningBehavior and is zeroed by removeSpinningBehavior or by a new
 * drag.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.JointType;

abstract public class AbstractPhysicsDependantView
		extends View
		implements PhysicsDependantObject
{
	// ============================================================================
	// Constructors
	//

	public AbstractPhysicsDependantView(Context context) {
		super(context);
	}

	public AbstractPhysicsDependantView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The four-argument View constructor exists only from API 21, hence the annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AbstractPhysicsDependantView(Context context, AttributeSet attrs, int defStyle,int anotherStyle) {
		super(context, attrs, defStyle,anotherStyle);
	}

	public AbstractPhysicsDependantView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ============================================================================
	// Physics : Events
	//


    @Override
    public void onBodyCreation(Body body) {
        // Called once the physics thread has created the body; until then getBody returns null and
        // dragToAngle does nothing.
        this._body = body;
    }

    // ============================================================================
	// Physics : Body definitions
	//


	@Override
	public Body getBody(){
		return _body;
	}
	@Override
	public View getViewObject(){
		return this;
	}

	private Body _body;

	// ============================================================================
	// Physics : Visual implementation
	//

	@Override
	public void moveObjectToPosition(Vec2 position) {}

    // Rotation des objets pendants de la physique (rotation initialLY = 0)
    // ====================================================================
    private volatile Matrix _transformMatrix;
    private volatile float _rotationAngleDegrees;
    private float _initialRotationOffsetDegrees = 0;
    private Matrix getTransformMatrix() {
        if (_transformMatrix == null){
            _transformMatrix = new Matrix();
        }
        return _transformMatrix;
    }

    /**
     * Subtracts the current view rotation, converted to radians, from a raw angle; e.g. raw 1.0
     * rad with the view at 90 degrees gives 1.0 - 1.5708 = -0.5708.
     */
    protected float normalizeAngleRad(float rawRadAngle){
        return rawRadAngle - Physics.degreesToRadians(_rotationAngleDegrees);
    }

    public void setInitialRotationOffsetDegrees(float initalOffset){
        if (_initialRotationOffsetDegrees != initalOffset){
            this._initialRotationOffsetDegrees = initalOffset;
            rotationMatrixNeedsUpdate();
        }
    }

    @Override
    public void rotateObjectToAngle(float degreeAngle) {
        if (_rotationAngleDegrees != degreeAngle){
            this._rotationAngleDegrees = degreeAngle;
            rotationMatrixNeedsUpdate();
        }
    }

    /**
     * Update matrix rotation after modification
     */
    private void rotationMatrixNeedsUpdate(){
        // The pivot is the measured centre, so before the first layout it is (0, 0);
        // postInvalidate, unlike invalidate, may be called from any thread.
        getTransformMatrix().setRotate(_initialRotationOffsetDegrees + _rotationAngleDegrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix exists only after a first rotation or offset change, so here it serves as a
        // flag; subclasses that draw after super.onDraw paint into the rotated canvas.
        if (_transformMatrix != null){
            canvas.rotate(_initialRotationOffsetDegrees + _rotationAngleDegrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        }
    }

	// SPRING ATTACHABLE  BEHAVIOR - Addons
	// ============================================================================

	public void attachToPoint(Vec2 pointInsideView, Vec2 anchorPoint, float wantedDistance, float frequency, float damping) {
		// Clears the spin flag without zeroing the body's angular velocity; the anchor body and
		// mouse joint are only queued and appear on a later physics step.
		_isSpinning = false;
		Physics.attachObjectToPoint(this, pointInsideView, anchorPoint, wantedDistance, frequency, damping, getContext());
	}

	public float getCurrentRotationAngleDegrees() {
        // Wraps into [0, 360): -30 % 360 is -30, which becomes 330, and 370 becomes 10.
        float normalizedAngle = _rotationAngleDegrees % 360f;
        if (normalizedAngle < 0){  normalizedAngle = 360 + normalizedAngle; }
        return normalizedAngle;
    }

	public void releaseAttachments(float speedX, float speedY) {
		// Only ends the drag, so the next dragToAngle call records a fresh start angle.
		_isDragging = false;
	}

	public void removeSelectorAttachment() {
		// Queues every live mouse joint on this view, together with its anchor body, for removal
		// on the next step.
		Physics.removeAllAttachmentsToObject(this, JointType.MOUSE);
	}

	private boolean _isSpinning;

	public void removeSpinningBehavior() {
		if (_isSpinning){
			_isSpinning = false;
			getBody().setAngularVelocity(0f);
		}
	}

	public void addSpinningBehavior(double angularSpeed) {
		_isSpinning = true;
		// Scales speed by 0.04 and clamps to ±0.85, e.g. angularSpeed = 10 gives 0.4, 50 gives
		// 0.85.
		float impulse = Math.max(Math.min((float) (0.04f * angularSpeed) ,0.85f),-0.85f);
		Log.i("addSpinningBehavior", "Angular speed : " + angularSpeed + " Impulse : " + impulse);
		getBody().applyAngularImpulse(impulse);
	}

	public boolean isSpinning() {
		return _isSpinning;
	}

	private boolean _isDragging;

    private float _dragRotationInitialOffsetRad;
    private float _dragRotationInitialAngleRad;

    public boolean isDragging() {
		return _isDragging;
	}

	public void dragToAngle(float radAngle) {
		Body body = getBody();
		if (body != null){
			// Remise à zéro constante de la rotation de la roue
			removeSpinningBehavior();

			if (!_isDragging){
				// Supression de tous les MouseJoint de la roue
				removeSelectorAttachment();
				removeSpinningBehavior();

                _isDragging = true;

                // The first call only records the view's current angle and the touch angle; the
                // body does not move until the next call.
                _dragRotationInitialOffsetRad = Physics.degreesToRadians(_rotationAngleDegrees);
				_dragRotationInitialAngleRad = radAngle;
			} else {
                // The body angle follows the touch delta from the recorded start; e.g. view at 90
                // degrees (1.5708 rad), touch starting at 0.5 and moving to 0.7 gives 1.7708 rad.
                float newAngle = (radAngle - _dragRotationInitialAngleRad) + _dragRotationInitialOffsetRad;
                body.setTransform(body.getPosition(), newAngle);
			}
		}
	}
}
