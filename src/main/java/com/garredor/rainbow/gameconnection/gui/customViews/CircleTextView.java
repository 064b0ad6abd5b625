package com.garredor.rainbow.gameconnection.gui.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.physics.AbstractPhysicsDependantView;
import com.garredor.rainbow.gameconnection.gui.physics.Physics;
import com.garredor.rainbow.gameconnection.gui.physics.PhysicsDependantObject;

import java.util.Vector;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

/**
 * This view draws text around its center that it makes accessible
 * by mean of rotating around its center.
 *
 */
public class CircleTextView extends AbstractPhysicsDependantView implements PhysicsDependantObject {
	
	/***************** TYPES ********************************/
	
	public interface CircleTextViewDelegate {
		public void selectedSectionAtIndex(int index, DrawnTextSection section);
		public void deselectedSectionAtIndex(int index, DrawnTextSection section);
	}
	
	public class DrawnTextSection {
		public String text;
		public float centerAngleRad;
	}
	
	/********************* CONSTANTS **************************/
	
	private static final float DISTANCE_ANCHOR_WHEEL_PX = 20f;
	private static final float FONT_SIZE = 20f;
	private static final float MIN_ANGULAR_VELOCITY = 0.5f;
	/**
	 * Static, so every instance overwrites it, with the same dip value, in sharedConstructor.
	 */
	private static float TEXT_OFFSET;
	
	/********************* PRIVATE MEMBERS ********************/
	
	private Rect _rect;
	private Path _circlePath;
	private float _circleRadius,_circlePerimeter;
	private float _oneSectionAngleRad;
	private AudioManager _audioManager;
	private Vector<DrawnTextSection> _sectionList = new Vector<DrawnTextSection>();
	private int _sectionCount = 0;
	private Vec2 _selectorAnchorPoint = new Vec2(0f, 0f);
	private int _selectedSectionIndex = -1;
	private boolean _addedToPhysicsEngine = false;
	
	/******************** PUBLIC MEMBERS **********************/
	
	public CircleTextViewDelegate _delegate;
	
	private Matrix _circleRotationMatrix;
	private int _previousSection = 0;
	
	/**
	 * If defined, this paint will be used to draw the not-selected sections
	 */
	private Paint _regularSectionPaint;
	
	/**
	 * If defined, this paint will be used to draw the selected section
	 */
	private Paint _selectedSectionPaint;
	
	private Paint getRegularSectionPaint() {
		if ( _regularSectionPaint == null ) {
			_regularSectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_regularSectionPaint.setColor(Color.BLACK);
			_regularSectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			_regularSectionPaint.setTextSize(Tools.getPixelsFromDip(FONT_SIZE, getContext()));
			_regularSectionPaint.setTextAlign(Paint.Align.CENTER);
			_regularSectionPaint.setStrokeWidth(1);
		}
		return _regularSectionPaint;
	}
	
	private Paint getSelectedSectionPaint() {
		if ( _selectedSectionPaint == null ) {
			_selectedSectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_selectedSectionPaint.setColor(Color.BLACK);
			_selectedSectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			_selectedSectionPaint.setTextSize(Tools.getPixelsFromDip(FONT_SIZE, getContext()));
			_selectedSectionPaint.setTextAlign(Paint.Align.CENTER);
			_selectedSectionPaint.setStrokeWidth(2);
		}
		return _selectedSectionPaint;
	}
	
	public CircleTextView(Context context) {
		super(context);
		sharedConstructor();
	}

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor();
	}

	public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		sharedConstructor();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		sharedConstructor();
	}
	
	/**
	 * Measured size is still 0 here, so _rect starts empty and onMeasure fills it on the first
	 * real measure.
	 */
	private void sharedConstructor()
	{
		Physics.InitScreenWorldMapping(getContext());
		_rect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
		_circlePath = new Path();
		TEXT_OFFSET = Tools.getPixelsFromDip(13, getContext());
		_audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Converts an arc length into degree angle
	 * @param pixels The arc length to use.
	 * @return The angle in degrees which is equivalent to {@code pixels} length using {@code _circlePerimeter} as the circle's perimeter.
	 */
	private float getDegreesFromCirclePixels(float pixels)
	{
		float res = 0;
		// Returns 0 until onMeasure has set a positive perimeter.
		if ( _circlePerimeter > 0 ) {
			res = (360 * pixels) / _circlePerimeter;
		}
		return res;
	}

	/********************************* PUBLIC METHODS **************************************/
	
	/**
	 * Replaces all sections displayed by the circle by textList content.
	 * @param textList
	 */
	public void addStringSections(Vector<String> textList)
	{
		_sectionList.clear();
		_sectionCount = textList.size();
		// An empty list makes this angle infinite; the other methods guard with _sectionCount > 0.
		_oneSectionAngleRad = (float)(Math.PI * 2 / _sectionCount);
		// Increases initial rotation offset because previous draws rotate the canvas.
		// => The next drawn section is initially not positionned at east or west
		// but a bit upper. If we don't change the initial angle, it draws on
		// the next section, which is bad.
		setInitialRotationOffsetDegrees(90f);
		
		for (int i = 0 ; i < _sectionCount ; i++)
		{
			DrawnTextSection newSection = new DrawnTextSection();
			newSection.text = textList.get(i);
			// Example: 4 sections are centred at 0, PI/2, PI and 3PI/2 radians.
			newSection.centerAngleRad = _oneSectionAngleRad * i;
			_sectionList.add(newSection);
		}
		postInvalidate();
		// As soon as we add sections, we snap on the first one
		rotateObjectToAngle(0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if ( getMeasuredWidth() != _rect.width() || getMeasuredHeight() != _rect.height())
		{
			_rect.set(0,0,getMeasuredWidth(),getMeasuredHeight());
			_circleRadius = Math.min(_rect.width(),_rect.height()) / 2;
			_circlePerimeter = (float)(Math.PI * 2 * _circleRadius);
			_circlePath.reset();
			_circlePath.addCircle(_rect.centerX(), _rect.centerY(), _circleRadius, Path.Direction.CW);
			invalidate(_rect);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The selector anchor sits DISTANCE_ANCHOR_WHEEL_PX above the wheel's top edge,
		// horizontally at its centre, in world units.
		_selectorAnchorPoint.set(Physics.screenToWorld(_rect.centerX() + left),Physics.screenToWorld(top - DISTANCE_ANCHOR_WHEEL_PX));
		// We add ourselves to physics only when we have our actual dimensions, which are only valid
		// when it has been laid out.
		// In addition, we must avoid considering the default value of "0" which could happen if the layout was done only once,
		// so the second time onLayout is called.
		// TODO Check side effect of (top > 0)
		if ( top > 0 && ! _addedToPhysicsEngine )
		{
			_addedToPhysicsEngine = true;
			Physics.requestBodyCreation(this);
			selectClosestSection();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// We first draw the text sections: we draw each section's text along the wheel's circle.
		int sectionIndex = 0;
		// Each section is drawn at the start of the same path. The canvas is rotated by one
		// section after each draw, so sections fan out in list order.
		for (DrawnTextSection textSection : _sectionList) {
			Paint fontPaint;
			if ( sectionIndex == _selectedSectionIndex )
			{
				fontPaint = getSelectedSectionPaint();
			}
			else {
				fontPaint = getRegularSectionPaint();
			}
			canvas.drawTextOnPath(textSection.text, _circlePath, 0, TEXT_OFFSET + FONT_SIZE, fontPaint);
			canvas.rotate(Physics.radiansToDegrees(_oneSectionAngleRad),_rect.centerX(),_rect.centerY());
			sectionIndex++;
		}
	}
	
	/**
	 * @param index
	 * @return {@code true} if selection actually changed, {@code false} else. 
	 */
	public boolean selectSectionAtIndex(int index)
	{
		boolean indexChanged = false;
		// Reselecting the current index does nothing and returns false. The modulo lets indexes of
		// _sectionCount or more wrap around.
		if ( index >= 0 && index != _selectedSectionIndex )
		{
			_selectedSectionIndex = index % _sectionCount;
			float radAngle = _sectionList.elementAt(_selectedSectionIndex).centerAngleRad;
			// Tries to correctly position selector depending on angle
			radAngle = (float)((radAngle + Physics.degreesToRadians(getCurrentRotationAngleDegrees())) % (Math.PI * 2));
			float anchorX = (float)Math.abs(_circleRadius * Math.sin(radAngle));
			float anchorY = (float)Math.abs(_circleRadius * Math.cos(radAngle));
			// Near PI the sine is almost 0, so a 5px nudge keeps the anchor from sitting exactly
			// on the vertical axis.
			if ( radAngle > Math.PI - 0.1 && radAngle < Math.PI + 0.1 )
			{
				anchorX += 5f;
			}
			// Signs move the anchor to the right quadrant, since abs() discarded them.
			if ( radAngle < Math.PI * 0.5f || radAngle > Math.PI * 1.5f )
			{
				anchorY = - anchorY;
			}
			if ( radAngle > Math.PI )
			{
				anchorX = -anchorX;
			}
			if ( _delegate != null )
			{
				_delegate.selectedSectionAtIndex(_selectedSectionIndex, _sectionList.elementAt(_selectedSectionIndex));
			}
			// Stops current wheel spinning
			removeSpinningBehavior();
			// Attaches new point to wheel
			removeSelectorAttachment();
			// A spring joint of length 0 pulls the section's point towards the fixed selector
			// anchor, so the wheel settles on that section.
			attachToPoint(Physics.screenToWorld(new Vec2(anchorX,anchorY)), _selectorAnchorPoint, 0, 1, 0.3f);
			indexChanged = true;
		}
		return indexChanged;
	}
	
	/********************************** PHYSICS **************************************/
	
	@Override
	public BodyDef getBodyDef() {
		BodyDef res = new BodyDef();
		res.position.set(Physics.screenToWorld(new Vec2(getLeft() + _rect.centerX(),getTop() + _rect.centerY())));
		res.type = BodyType.DYNAMIC;
		// Damping lets a flicked wheel slow down until onWorldStep sees it drop below
		// MIN_ANGULAR_VELOCITY.
		res.angularDamping = 0.5f;
		return res;
	}

	@Override
	public void onWorldStep() {
		if ( _sectionCount > 0 )
		{
			final Body b = getBody();
			rotateObjectToAngle(Physics.radiansToDegrees(b.getAngle()));
			// Plays tick sound for each new section passage
			float angularVelocity = Math.abs(b.getAngularVelocity());
			int sectionPassed = getClosestSectionIndex();
			if ( sectionPassed != _previousSection )
			{
				// One click per section boundary crossed, heard even while the wheel is being
				// dragged.
				_audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.35f);
				_previousSection = sectionPassed;
			}
			// Selects closest section when we stop spinning.
			if ( isSpinning() && angularVelocity < MIN_ANGULAR_VELOCITY )
			{
				selectClosestSection();
			}
		}
	}
	
	@Override
	public void onBodyCreation(Body b) {
		super.onBodyCreation(b);
		// Make the wheel fixture
		CircleShape wheelShape = new CircleShape();
		wheelShape.setRadius(Physics.screenToWorld(_circleRadius));
		FixtureDef wheelFixtureDef = new FixtureDef();
		wheelFixtureDef.shape = wheelShape;
		wheelFixtureDef.density = 1.0f;
		wheelFixtureDef.friction = 0.3f;
		b.createFixture(wheelFixtureDef);
		// Attach it to the Body in the center of the circle, without using the 
		// screen to world coordinates conversion, because this method may be called
		// before the onLayout method has been called, in which case getMeasuredWidth()
		// would always return zero.
		post(new Runnable() {
			
			@Override
			public void run() {
				Physics.makeObjectRevoluteAroundItsCenter(getContext(),CircleTextView.this);
			}
		});
	}
	
	/**
	 * @see AbstractPhysicsDependantView#rotateObjectToAngle(float)
	 * Here, we have to get the inverse angle because we draw the text 
	 * along the circle : we draw the matrix rotated inversely because 
	 * drawing default wheel sections along the circle is equivalent to
	 * drawing a rotated wheel.
	 */
	@Override
	public void rotateObjectToAngle(float degreeAngle) {
		super.rotateObjectToAngle(degreeAngle);
		// Inverse rotation, so points mapped through this matrix follow the drawn text.
		getRotationMatrix().setRotate(- degreeAngle, getMeasuredWidth() / 2 , getMeasuredHeight() / 2);
	}

	public int getSectionIndexFromRadAngle(float radAngle)
	{
		int res = 0;
		if ( _sectionCount > 0 )
		{
			// Adding half a section rounds to the nearest section. Example: 4 sections, angle 1.0
			// rad gives (0.785+1.0)/1.571 = 1.
			res = (int) ((_oneSectionAngleRad / 2 + radAngle) / _oneSectionAngleRad);
			res %= _sectionCount;
		}
		return res;
	}
	
	@Override
	public void dragToAngle(float rad) {
		super.dragToAngle(rad);
		// Dragging always clears the selection; selectClosestSection picks one again once the
		// wheel slows down.
		deselectCurrentIndex();
	}
	
	public void deselectCurrentIndex() {
		if ( _selectedSectionIndex != -1 )
		{
			if ( _delegate != null )
			{
				_delegate.deselectedSectionAtIndex(_selectedSectionIndex, _sectionList.elementAt(_selectedSectionIndex));
			}
			_selectedSectionIndex = -1;
		}
	}
	
	@Override
	public void attachToPoint(Vec2 p, Vec2 anchorPoint, float length, float frequency, float damping) {
		super.attachToPoint(p, anchorPoint, length, frequency, damping);
	}
	
	private int getClosestSectionIndex()
	{
		// Rotation is counted backwards, since the text is drawn with inverse rotation. Example: 4
		// sections at 90 degrees gives passed 1, index 3. A negative rotation angle can give a
		// negative index or one equal to _sectionCount.
		int sectionPassed = (int) ((Physics.degreesToRadians(getCurrentRotationAngleDegrees()) 
				+ _oneSectionAngleRad / 2f) / _oneSectionAngleRad);
		int sectionIndex = (_sectionCount - sectionPassed) % _sectionCount;
		return sectionIndex;
	}
	
	/**
	 * Selects the section that is closest to the selector
	 */
	private void selectClosestSection()
	{
		if ( _sectionCount > 0 )
		{
			int sectionIndex = getClosestSectionIndex();
			Log.d("WHEEL", "SELECTING Closest section " + sectionIndex);
			selectSectionAtIndex(sectionIndex);
		}
	}
	
	/********************************** GETTERS & SETTERS ****************************************/
	
	private Matrix getRotationMatrix()
	{
		if ( _circleRotationMatrix == null )
		{
			_circleRotationMatrix = new Matrix();
		}
		return _circleRotationMatrix;		
	}
	
	public void applyInnerTransformToPoints(float[] pts) {
		// Throws until rotateObjectToAngle has created the matrix.
		_circleRotationMatrix.mapPoints(pts);
	}
}
