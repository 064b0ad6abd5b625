/*
 * Contract pairing an Android view with a JBox2D body and its definition, creation and step
 * callbacks.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.view.View;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

public interface PhysicsDependantObject {
    /**
     * Interface fields are implicitly static and final, so this is 0 for every implementer.
     */
    int objectId = 0;

    View getViewObject();

    void onWorldStep();

    BodyDef getBodyDef();

    Body getBody();

    void onBodyCreation(Body body);

    void moveObjectToPosition(Vec2 localPoint);

    void rotateObjectToAngle(float angle);



}
