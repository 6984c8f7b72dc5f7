/*
 * A fixed-point (16.16) rigid body whose shape comes from subclasses. init sets the mass, the
 * impulse cap and the inverse inertia, and step integrates position and rotation from accumulated
 * forces, moments and impulses, clearing each accumulator as it uses it. updateFrame writes the
 * resulting pose into frame. state controls the work: step skips states 0 to 2, and checkSleep can
 * move a moving body to 2. The static temporaries are shared by every body, so calls that use them
 * must not overlap.
 */
package app.text;

import com.nokia.mid.ui.DeviceControl;

import z.playw.pureRally3d.Mid;

public abstract class VehicleBody
{
    public int inverseMass;
    public int mass;
    public int state;
    /**
     * 1.5 in 16.16, used to scale mass into the impulse cap.
     */
    public long unitScale = 65536L * 3/2;
    public Vec3	angularAccum, momentAccum;
    public Vec3	position, velocity, angularAcceleration; 
    public Vec3	spin, forceAccum, acceleration;
    public boolean impulsePending = false;
    public Quaternion rotation, inverseRotation;
    public static int[] scratch = new int[16];
    public CarBody frame;
    public int stepCount;
    public Vec3	impulseLinear = new Vec3();
    public Vec3	impulseAngular = new Vec3();
    public Vec3	inverseInertia;
    public int maxImpulse;
    /**
     * Shared scratch vectors and quaternions, overwritten by applyForce, applyImpulse, step,
     * toWorld and toLocal.
     */
    public static Vec3 tmpVecA = new Vec3();
    public static Vec3 tmpVecB = new Vec3();
    private static Quaternion tmpQuatA = new Quaternion();
    private static Quaternion tmpQuatB = new Quaternion();
	public Vec3	halfExtents;
 
    /**
     * Must run before every other method except the impulse methods, because it allocates the
     * vectors they use. An inverseMass of zero or less leaves mass at 0 and state at 1, so forces
     * and impulses are ignored and step skips the body.
     */
    public final void init(int inverseMass)
    {
        frame = new CarBody();
        mass = 0;
        state = 3;
        this.inverseMass = inverseMass;
        position = new Vec3();
        velocity = new Vec3();
        rotation = new Quaternion();
        inverseRotation = new Quaternion();
        spin = new Vec3();
        angularAcceleration = new Vec3();
        // a body without positive mass stays static
        if (inverseMass > 0)
        {
            // (2^48 / m) >> 16 is the 16.16 reciprocal. For example, an inverse mass of 131072 (2.0)
            // gives a mass of 32768 (0.5).
            mass = (int)((1L << 48) / inverseMass >> 16);
            // mass * 1.5, so mass 32768 gives 49152. This caps impulse magnitudes.
            maxImpulse = (int)((long)mass * unitScale >> 16);
        }
        else
        { 
            state = 1; 
        }
        forceAccum = new Vec3();
        momentAccum = new Vec3();
        acceleration = new Vec3();
        angularAccum = new Vec3();

        halfExtents = new Vec3();
        inverseInertia = new Vec3();
		
        if (inverseMass > 0)
        {
            // getHalfExtents must leave every half extent nonzero, because each one is divided into
            // 2^48 below.
            getHalfExtents(halfExtents);
            // Each component is the 16.16 reciprocal of the matching half extent; for example, a
            // half extent of 131072 (2.0) gives 32768 (0.5).
            inverseInertia.set((int)((1L << 48) / halfExtents.x >> 16), (int)((1L << 48) / halfExtents.y >> 16), (int)((1L << 48) / halfExtents.z >> 16));
        }
    }
    /**
     * Clears motion and sets rotation to (65536, 0, 0, 0). Position, state and any pending impulse
     * are left as they are.
     */
    public final void reset()
    {
        frame.reset();
        velocity.set(0,0,0);
        rotation.set(65536, 0, 0, 0);
        rotation.inverseTo(inverseRotation);
        spin.set(0,0,0);
        angularAcceleration.set(0,0,0);
        forceAccum.set(0,0,0);
        momentAccum.set(0,0,0);
        acceleration.set(0,0,0);
        angularAccum.set(0,0,0);
    }
    public abstract int getVertexCount();
    public abstract Vec3 getVertex(int idx);
    public abstract void getHalfExtents(Vec3 out);
    public abstract int getFaceCount();
    public abstract Vec3 getFaceNormal(int idx);
    public abstract Vec3 getEdgeTangent(int idx);
    
    abstract public int findSupport (Vec3 direction, Vec3[] points);
    
    public void updateFrame() 
    {
          Quaternion.toTransform(rotation, position, frame);
    }
    /**
     * Sums the vectors, then scales by the 16.16 reciprocal of the count; for example, with 4
     * vectors, f >> 16 is 16384 (0.25). Needs at least one vector, because v[0] is read first.
     */
    public static void averageVectors (Vec3[] v , Vec3 target_vec)
    {
        target_vec.set(v[0]);		
        for (int i = 1, c = v.length; i < c; i++)
        {
            target_vec.add(v[i]);
        }	
        long f = (1L << 48) / ((long)v.length << 16);
        
        target_vec.scale((int)(f >> 16));
    }
    public final void addForce(Vec3 v)
    {
        if (mass>0)
        {
            state=3;
            forceAccum.add(v);
        }		
    }
    public final void applyForce(Vec3 v, Vec3 p)
    {
        if (mass>0)
        {
            state=3;
            forceAccum.add(v);

            // The moment is the cross product of the lever arm and the force, both turned into
            // body-local axes, so momentAccum holds a local-space moment.
            Vec3.subtract(p, position, tmpVecB);
            toLocal(this, tmpVecB, tmpVecB);		

            toLocal(this, v, tmpVecA);

            Vec3.cross(tmpVecB, tmpVecA, tmpVecB);
            momentAccum.add(tmpVecB);

        }		
    }
    public final void applyImpulse(int magnitude, Vec3 r_a, Vec3 dir, Vec3 pointLocal)
    {
        // A body without positive mass stays static, as in addForce and applyForce.
        if (mass <= 0) return;
        // Clamped to [-maxImpulse, maxImpulse].
        magnitude = Math.max(-maxImpulse, Math.min(maxImpulse, magnitude));

        state = 3;
        impulsePending = true;			

        // The linear part adds magnitude × dir, and the angular part adds r_a × (magnitude ×
        // pointLocal). Both wait in the impulse vectors until flushImpulse.
        Vec3.scaleTo(magnitude, dir, tmpVecB);
        impulseLinear.add(tmpVecB);		

        Vec3.scaleTo(magnitude, pointLocal, tmpVecB);
        Vec3.cross(r_a, tmpVecB, tmpVecB);		
        impulseAngular.add(tmpVecB);		
    }
    /**
     * Called only from flushImpulse, so damping applies only on steps that had a pending impulse.
     */
    public final void applyDamping()
    {
        // 55705 / 65536 is about 0.85, so each flush keeps 85% of spin and velocity.
        int damping = 65536 - 9831; 
        spin.scale(damping);
        velocity.scale(damping);
    }
    public final void flushImpulse()
    {
        if (impulsePending)
        {
            impulseLinear.scale(inverseMass);
            velocity.add(impulseLinear);

            // When vibration is enabled, strength is the magnitude of the velocity change divided
            // by 1000, capped at 100, for 500 ms; failures are ignored.
            if(Mid.vibrationEnabled)try{int intensity=Math.min(100,(int)impulseLinear.magnitude()/1000);
                DeviceControl.startVibra(intensity,500);
            }catch(Exception ex){};
			

            impulseLinear.set(0,0,0);

            // The angular impulse is scaled per axis by inverseInertia before being added to spin.
            Vec3.multiply(impulseAngular, inverseInertia, impulseAngular);
            spin.add(impulseAngular);
            impulseAngular.set(0,0,0);

            applyDamping();

            impulsePending = false;
        }
    }
    
    public final void step(boolean useGravity)
    {
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                return;
        }
        // Impulses are flushed first so the velocity used below already includes them.
        flushImpulse();		
        Vec3.scaleTo(inverseMass, forceAccum, acceleration);
        if (useGravity) acceleration.add(Physics.gravity);
        // Forces and moments are zeroed once consumed, so each addForce or applyForce affects a
        // single step.
        forceAccum.set(0,0,0);

        Vec3.multiply(inverseInertia, momentAccum, angularAcceleration);
        momentAccum.set(0,0,0);

        // Position gains velocity × 0.04 and acceleration × about 0.0008 (2621 and 52 in 16.16).
        // Velocity gains acceleration only afterwards, so position uses the velocity from before
        // this step.
        Vec3.scaleTo(2621, velocity, tmpVecA);
        position.add(tmpVecA);

        Vec3.scaleTo(52, acceleration, tmpVecA);
        position.add(tmpVecA);

        Quaternion.spinDerivative(rotation, spin, tmpQuatA);		
        Quaternion.angularAcceleration(rotation, tmpQuatA, angularAcceleration, tmpQuatB);

        Quaternion.scale(2621, tmpQuatA, tmpQuatA);
        Quaternion.add(rotation, tmpQuatA, rotation);

        Quaternion.scale(52, tmpQuatB, tmpQuatB);
        Quaternion.add(rotation, tmpQuatB, rotation);

        // Rotation is normalized after the additions so it stays a unit quaternion despite
        // fixed-point rounding.
        rotation.normalize();

        Vec3.scaleTo(2621, acceleration, tmpVecA);
        velocity.add(tmpVecA);

        Vec3.scaleTo(2621, angularAcceleration, tmpVecB);
        spin.add(tmpVecB);
        updateFrame();		

        // inverseRotation is refreshed last, so later toLocal and toWorld calls use the new
        // rotation.
        rotation.inverseTo(inverseRotation);		
    }
    /**
     * Energy is the sum of halfExtents·spin² and mass·|velocity|², halved by 32768. If the result
     * is below 0x320000 (50.0), the body goes to state 2 and step skips it.
     */
    public final void checkSleep()
    {
        if (state != 3) return;

        int wx = spin.x;
        int wy = spin.y;
        int wz = spin.z;

        int angular = (int)((long)halfExtents.x * wx >> 16);
        int energy = (int)((long)angular * wx >> 16);


        angular = (int)((long)halfExtents.y * wy >> 16);
        angular = (int)((long)angular * wy >> 16);
        energy += angular;
        angular = (int)((long)halfExtents.z * wz >> 16);
        angular = (int)((long)angular * wz >> 16);
        energy += angular;

        int v2 = Vec3.dot(velocity, velocity);
        energy +=(int)((long)mass * v2 >> 16);
                            

        int sleep_limit = 0x00320000;
        if ((int)(32768L * energy >> 16) < sleep_limit)
        {
            // Only init, addForce, applyForce and applyImpulse set state back to 3.
            state = 2;								
        }
    }	
    /**
     * Rotates by rotation · v · inverseRotation through tmpQuatA, and toLocal applies the reverse
     * order. Source and target may be the same vector, because source is read before target is
     * written.
     */
    public static void toWorld(VehicleBody body, Vec3 source, Vec3 target)
    {
        tmpQuatA.setFromVector(source);	
        Quaternion.multiply(body.rotation, tmpQuatA, tmpQuatA);	
        Quaternion.multiply(tmpQuatA, body.inverseRotation, tmpQuatA);	
        target.setFromQuaternion(tmpQuatA);		
    }

    public static void toLocal(VehicleBody body, Vec3 source, Vec3 target)
    {
        tmpQuatA.setFromVector(source);	
        Quaternion.multiply(body.inverseRotation, tmpQuatA, tmpQuatA);		
        Quaternion.multiply(tmpQuatA, body.rotation, tmpQuatA);	
        target.setFromQuaternion(tmpQuatA);	
    }
    /**
     * Turns the centre and half-length from projectRangeScaled into a minimum and maximum; for
     * example, (10, 3) becomes (7, 13). Each base version reads the other's output, so a subclass
     * overrides one of them.
     */
    public void projectRange(Vec3 direction, int[] halfRange)
    {
        projectRangeScaled(direction, halfRange);
        int tmp = halfRange[0];
        int halfDiff = halfRange[1];
        halfRange[0] = tmp - halfDiff;	
        halfRange[1] = tmp + halfDiff;	
    }
    public void projectRangeScaled(Vec3 normal_dir, int[] halfRange)
    {			
        projectRange(normal_dir, halfRange);
        int tmp = halfRange[0];
        int halfDiff = halfRange[1];

        // Turns the minimum and maximum from projectRange into a centre and half-length; for
        // example, (7, 13) becomes (10, 3).
        halfRange[0] = (int)((halfDiff + tmp) * 32768L >> 16);
        halfRange[1] = (int)((halfDiff - tmp) * 32768L >> 16);
    }

}
