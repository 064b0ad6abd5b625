/*
 * Runs a JBox2D world on a background thread and converts between screen pixels and world metres
 * through a single pixels-per-metre factor. Callers never touch the world directly; they add
 * objects and joint descriptions to queues. Each step, the thread removes queued joints, then
 * removes bodies, creates queued bodies, then creates joints, steps the world and notifies every
 * live object. bodyCount is requested bodies minus destroyed ones, and when a step ends with it at
 * zero the thread stops; the next creation request starts a new thread with a fresh world built
 * from the stored gravity.
 */
package com.garredor.rainbow.gameconnection.gui.physics;

import android.content.Context;
import android.util.Log;

import com.garredor.rainbow.gameconnection.Tools;

import java.util.Vector;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;
import org.jbox2d.dynamics.joints.JointType;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.jbox2d.dynamics.joints.MouseJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

public class Physics {

    // Screen to meter conversion , 1 pixel est n metre
    private static float PPM = 32 * 10;
    public static DebugDrawView DEBUG_DRAW_VIEW = null;

	/**
	 * Replaces the default factor with the value Tools.getPixelsFromDip returns for 320, so
	 * conversions done before this call used the default.
	 */
	public static void InitScreenWorldMapping(Context c){
        PPM = Tools.getPixelsFromDip(32 * 10, c);
	}
	
	public static float radiansToDegrees(float radAngle){
		return (float) ((180 * radAngle) / Math.PI);
	}
	
	public static float degreesToRadians(float degAngle){
		// E.g. 90 degrees gives about 1.5708 radians, and radiansToDegrees turns pi back into 180.
		return (float) ((degAngle / 180) * Math.PI);
	}

    public static float screenToWorld(float length){
        // Pixels divided by the factor; at 320 pixels per metre, 160 pixels is 0.5 world units,
        // and the vector forms return new Vec2 instances.
        return length / PPM;
    }

    public static Vec2 screenToWorld(Vec2 cords){
        return new Vec2(cords.x / PPM, cords.y / PPM);
    }

    public static Vec2 worldToScreen(Vec2 cords) {
        return new Vec2(cords.x * PPM, cords.y * PPM);
    }

    public static float worldToScreen(float length){
        return length * PPM;
    }

    /**
     * Zero gravity by default, read when a thread creates its world.
     */
    private static Vec2 gravity = new Vec2(0f, 0f);
	private static PhysicsThread pThread = null;

	/**
	 * Queues filled by callers and drained by the physics thread; currentObjectList and
	 * currentJointListQ hold what exists in the world.
	 */
	private static final Vector<PhysicsDependantObject> bodyDestroyQ = new Vector<PhysicsDependantObject>();
	private static final Vector<PhysicsDependantObject> bodyCreateQ = new Vector<PhysicsDependantObject>();
	private static final Vector<PhysicsDependantObject> currentObjectList = new Vector<PhysicsDependantObject>();

	private static final Vector<JointCreationInfos> jointCreateQ = new Vector<JointCreationInfos>();
	private static final Vector<JointCreationInfos> jointDestroyQ = new Vector<JointCreationInfos>();
	private static final Vector<JointCreationInfos> currentJointListQ = new Vector<JointCreationInfos>();

	/**
	 * Fixed simulation step of 1/60 s, also the wall-clock pacing target of about 16.7 ms per
	 * loop.
	 */
	public static final float stepFrequency = 1/60f;
	public static final int velIterations = 6; // nombre de validation de la vitesse
	public static final int posIterations = 2;
	
	
	/**
	 * The first body starts a new physics thread; bodyCount is changed and read under the
	 * bodyCreateQ lock, so a new thread steps only once the count includes this body.
	 */
	public static void requestBodyCreation(PhysicsDependantObject physicsObject) {
        synchronized (bodyCreateQ){ bodyCreateQ.add(physicsObject);

		// A thread that has not yet seen the count reach zero keeps running and takes this body.
		if (bodyCount == 0 && (pThread == null || pThread.stop)){
			// Busy-waits until the old thread has left its loop, so only one thread drains the
			// queues at a time.
			if (pThread != null){
				// Attente de la fin du Thread physique
				while (pThread.isRunning()){}
			}
			pThread = new PhysicsThread();
			pThread.start();
		}
		bodyCount++;
        }
	}

	private static int bodyCount = 0;

	/**
	 * Only queued; the physics thread destroys the body and lowers bodyCount on its next step.
	 */
	public static void destroyBody(PhysicsDependantObject physicsObject){
		bodyDestroyQ.add(physicsObject);
	}

	public static void setGravity(Vec2 grav) {
		if (pThread != null){
			pThread.setGravity(grav);
		}
		// Stored gravity is also the starting gravity of a later world.
		gravity = grav;
	}

	public static Vec2 getGravity(){
		return gravity;
	}

	// JOINTS
	//======================================================================================================================================

	public static void removeAllAttachmentsToObject(PhysicsDependantObject objectToDetach, JointType specificJointType) {
		// Only joints already created are scanned, so a joint still in jointCreateQ is not
		// removed; each match is queued together with any AnchorPoint end, whose body is destroyed
		// too.
		synchronized (currentJointListQ){
            for (JointCreationInfos jointInfos : currentJointListQ) {
                if (jointInfos.jointType == specificJointType) {
                    if (jointInfos.objectA == objectToDetach || jointInfos.objectB == objectToDetach) {

                        if (jointInfos.objectB instanceof AnchorPoint) {
                            destroyBody(jointInfos.objectB);
                        }

                        if (jointInfos.objectA instanceof AnchorPoint) {
                            destroyBody(jointInfos.objectA);
                        }

                        jointDestroyQ.add(jointInfos);
                    }
                }
            }
        }
	}

	public static void makeObjectRevoluteAroundItsCenter(Context c, PhysicsDependantObject object) {
		makeObjectRevoluteAroundPoint(c, object, null);
	}

	public static void makeObjectRevoluteAroundPoint(Context c, PhysicsDependantObject object, Vec2 pivotPosition) {
		// Without a pivot, the object's body must already exist, because its current world centre
		// is used.
		if (pivotPosition == null){ pivotPosition = object.getBody().getWorldCenter(); }

		android.util.Log.d("PHYSICS", "makeObject " + object.toString() + " RevoluteAroundPoint " + pivotPosition.toString());

		// The pivot is a new static anchor body; the joint waits in the queue until both it and
		// the object have bodies.
		AnchorPoint pivotPoint = new AnchorPoint(c, pivotPosition);
		Physics.requestBodyCreation(pivotPoint);

		JointCreationInfos futureJoint = new JointCreationInfos();
		futureJoint.jointType = JointType.REVOLUTE;
		futureJoint.objectA = pivotPoint;
		futureJoint.objectB = object;

		// anchorInA stays the zero vector, so the revolute anchor is the pivot's centre.
		jointCreateQ.add(futureJoint);
	}
	

	public static void attachObjectToPoint(PhysicsDependantObject objectToAttach, Vec2 pointInsideObjectToAttach, Vec2 anchorPointCoordinates, float wantedDistance, float frequency, float damping, Context c) {
		android.util.Log.d("PHYSICS", 	"attach object " + objectToAttach.toString() + " at coord " + pointInsideObjectToAttach.toString() +
										" to point " + anchorPointCoordinates.toString() + " with lenght " + wantedDistance);

		AnchorPoint anchorPoint = new AnchorPoint(c, anchorPointCoordinates);
		Physics.requestBodyCreation(anchorPoint);

		JointCreationInfos futureJoint = new JointCreationInfos();

		// A mouse joint pulls the point of the object at offset anchorInB from its centre toward
		// the anchor coordinates kept in anchorInA.
		futureJoint.jointType = JointType.MOUSE;
		futureJoint.objectA = anchorPoint;
		futureJoint.anchorInA = anchorPointCoordinates;

		futureJoint.objectB = objectToAttach;
		futureJoint.anchorInB = pointInsideObjectToAttach;

		futureJoint.frequency = frequency;
		futureJoint.damping = damping;
		futureJoint.length = wantedDistance;

		jointCreateQ.add(futureJoint);
	}

    /**
     * Describes a requested joint and, once created, records it in jointObject; the same instance
     * moves from the creation queue to the live list and is matched by identity for removal.
     */
    public static class JointCreationInfos {
        public Joint jointObject;
        public JointType jointType;

        public PhysicsDependantObject objectA;
        public Vec2 anchorInA = new Vec2();

        public PhysicsDependantObject objectB;
        public Vec2 anchorInB = new Vec2();

        public float frequency;
        public float damping;
        public float length;
    }

    // THREAD DEFINITION
    //======================================================================================================================================

	private static class PhysicsThread extends Thread{
		/**
		 * Set by the thread itself when a step ends with no bodies; requestBodyCreation reads it
		 * to decide whether to start a new thread.
		 */
		public boolean stop = false;
		/**
		 * Volatile so that requestBodyCreation's wait loop sees the thread finish.
		 */
		private volatile boolean running = false;
		private World physicsWorld = null;

		public boolean isRunning(){
			return running;
		}

		/**
		 * Has no effect before run has built the world; Physics.setGravity also stores the value
		 * used at creation.
		 */
		public void setGravity(Vec2 grav){
			if (physicsWorld != null){
				physicsWorld.setGravity(grav);
			}
		}

		public Vec2 getGravity(){
			Vec2 grav = null;
			if (physicsWorld != null){
				grav = physicsWorld.getGravity();
			}
			return grav;
		}

		private long _previousDebugTime = 0;
		
		@Override
		public void run(){
			running = true;
			physicsWorld = new World(gravity);
			physicsWorld.setAllowSleep(true);
			long currentTime, startTime, simTime;
			
			while (!stop) {
				startTime = System.currentTimeMillis();

				// Joints are removed before bodies, and bodies are created before joints, so a
				// joint queued with its bodies is created in the same step.
				removeWaitingJoints();
				removeWaitingObjects();
				addWaitingObjects();
				addWaitingJoints();

				physicsWorld.step(stepFrequency,velIterations,posIterations);

                for (PhysicsDependantObject physicsObject : currentObjectList) {
					physicsObject.onWorldStep();
				}

				// Checked under the lock requestBodyCreation holds, so a request either raises the
				// count before this check or sees stop set and starts a new thread.
				synchronized (bodyCreateQ){
					if (bodyCount == 0){
						stop = true;
					}
				}

				currentTime = System.currentTimeMillis();
				simTime = currentTime-startTime;

                // Sleeps off the rest of the step; e.g. a 5 ms step sleeps (long) 11.67 = 11 ms,
                // and a step over 16.67 ms does not sleep.
                if (simTime < stepFrequency*1000){
					try { Thread.sleep((long) ((stepFrequency * 1000) - simTime)); }
					catch (Exception e) { e.printStackTrace(); }
				}
			}
			
			running = false;
		}

        private void removeWaitingJoints() {
            // REMOVE
            if (jointDestroyQ.size() > 0){
                // Same lock order as removeAllAttachmentsToObject: the joint list, then the queue.
                synchronized (currentJointListQ){
                synchronized (jointDestroyQ){
                        for (JointCreationInfos jointInfos : jointDestroyQ) {
                            physicsWorld.destroyJoint(jointInfos.jointObject);
                            currentJointListQ.remove(jointInfos);
                        }
                        jointDestroyQ.clear();
                    }
                }
                }
        }

        private void addWaitingJoints() {
		    if (jointCreateQ.size() > 0) { // ADD
				synchronized (jointCreateQ){
					for (JointCreationInfos jointInfos : jointCreateQ) {
						Body bodyA = jointInfos.objectA.getBody();
						Body bodyB = jointInfos.objectB.getBody();

						// Joints whose bodies are not yet created stay queued for a later step.
						if (bodyA != null && bodyB != null) {

							/* Specifics */
							JointDef link;
							switch (jointInfos.jointType) {
								case MOUSE: // Version ajout, ajout permissif
									BodyDef fakeBodyDef = new BodyDef();
									fakeBodyDef.type = BodyType.DYNAMIC;

									MouseJointDef mouseJointDef = new MouseJointDef();
									// The mouse joint's first body is a new dynamic body with no
									// fixture, not the anchor body held in objectA.
									mouseJointDef.bodyA = physicsWorld.createBody(fakeBodyDef);
									mouseJointDef.bodyB = bodyB;

									// Cible initiale : centre du body décalé du point passé
									mouseJointDef.target.set(bodyB.getWorldCenter());
									// The initial target is the body's centre plus anchorInB;
									// after creation the target moves to anchorInA, so the body is
									// pulled from that point toward the anchor.
									mouseJointDef.target.addLocal(jointInfos.anchorInB);

									mouseJointDef.dampingRatio = jointInfos.damping;
									mouseJointDef.frequencyHz = jointInfos.frequency;
									mouseJointDef.maxForce = (100) * 0.1f;

									link = mouseJointDef;
									break;

								case REVOLUTE: // Version ajout / réajout permissif
									link = new RevoluteJointDef();
									((RevoluteJointDef) link).initialize(bodyA, bodyB, bodyA.getWorldCenter().addLocal(jointInfos.anchorInA));
									((RevoluteJointDef) link).referenceAngle = 0;
									break;

								case DISTANCE:
									link = new DistanceJointDef();
									((DistanceJointDef) link).initialize(bodyA, bodyB, bodyA.getWorldCenter().add(jointInfos.anchorInA), bodyB.getWorldCenter().add(jointInfos.anchorInB));
									((DistanceJointDef) link).length = jointInfos.length;
									((DistanceJointDef) link).frequencyHz = jointInfos.frequency;
									((DistanceJointDef) link).dampingRatio = jointInfos.damping;
									break;


								default:
									link = null;
							}

							jointInfos.jointObject = physicsWorld.createJoint(link);
							currentJointListQ.add(jointInfos);

							// Sleeping is allowed in this world, so both bodies are woken for the
							// new joint to act.
							bodyA.setAwake(true);
							bodyB.setAwake(true);

							if (jointInfos.jointType == JointType.MOUSE) {
								((MouseJoint) jointInfos.jointObject).setTarget(jointInfos.anchorInA);
							}
						}
					}
					// Drops every created joint from the queue and leaves only those whose bodies
					// were missing; e.g. three queued with one body missing leaves that one.
					jointCreateQ.removeAll(currentJointListQ);
				}
			}
        }

        private void removeWaitingObjects() {
            // REMOVE
            if (bodyDestroyQ.size() > 0){
                synchronized (bodyDestroyQ){
                    for (PhysicsDependantObject obj : bodyDestroyQ) {
                        // The joint queue is emptied first, so joints on this body are already
                        // gone when it is destroyed. An object still waiting for its body is
                        // taken out of the creation queue instead.
                        if (obj.getBody() == null) bodyCreateQ.remove(obj);
                        else physicsWorld.destroyBody(obj.getBody());
                        currentObjectList.remove(obj);
                        // Each destroy request lowers the count once, under the same lock used
                        // when the count was raised.
                        synchronized (bodyCreateQ){ bodyCount--; }
                    }
                    bodyDestroyQ.clear();
                }
            }
        }

        private void addWaitingObjects() {
            // ADD
            if (bodyCreateQ.size() > 0){
                synchronized (bodyCreateQ) {
                    for (PhysicsDependantObject physicsObject : bodyCreateQ) {
                        // The body is created from the object's own definition and handed back
                        // through onBodyCreation, where subclasses such as AnchorPoint add
                        // fixtures, before the object starts receiving onWorldStep.
                        physicsObject.onBodyCreation(physicsWorld.createBody(physicsObject.getBodyDef()));
                        currentObjectList.add(physicsObject);
                    }
                    bodyCreateQ.clear();
                }
            }
        }
	}
}
