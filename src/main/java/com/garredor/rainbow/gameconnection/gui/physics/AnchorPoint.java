/*
 * Static physics body with a small circular fixture at a fixed world position, used as the fixed
 * end of joints and drawn as a green dot there.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

public class AnchorPoint extends AbstractPhysicsDependantView {
	Vec2 _worldPosition;
	Paint _paint;

	public AnchorPoint(Context context, Vec2 worldPos) {
		super(context);
		_worldPosition = worldPos;

		_paint = new Paint();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.GREEN);
	}

	@Override
	public BodyDef getBodyDef() {
		BodyDef anchorDef = new BodyDef();

		//Alimentation WHEEL
		anchorDef.position.set(_worldPosition);
		anchorDef.type = BodyType.STATIC;
		anchorDef.linearDamping = 1f;

		return anchorDef;
	}




	@Override
	public void onBodyCreation(Body body) {
		super.onBodyCreation(body);

		// SHAPE
		CircleShape anchorShape = new CircleShape();
		// 15 screen pixels in world units; with the default 320 pixels per metre that is 0.046875.
		anchorShape.setRadius(Physics.screenToWorld(15)); // Metre / Unité

		// FIXTURE
		FixtureDef anchorFixtureDef = new FixtureDef();
		anchorFixtureDef.shape = anchorShape;
		anchorFixtureDef.density = 1f;

		// Spawn des objets
		body.createFixture(anchorFixtureDef);
	}

	@Override
	public void onWorldStep() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws at the construction-time world position, e.g. (1, 2) becomes (320, 640) at 320
		// pixels per metre, inside the canvas rotation applied by super.onDraw.
		Vec2 screenPosition = Physics.worldToScreen(_worldPosition);
		canvas.drawCircle(screenPosition.x, screenPosition.y, 20, _paint);

	}
}
