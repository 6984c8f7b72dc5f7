package app.text;

import com.nokia.mid.ui.DeviceControl;

import z.playw.pureRally3d.Mid;

/**
 * Rigid body in 16.16 fixed point, where 65536 is 1.0. Only state 3 is simulated by step, and
 * checkSleep moves it to 2. A body without positive mass is set to 1.
 */
public abstract class VehicleBody
{
    public int mass;
    public int invMass;
    public int state;
    /**
     * 1.5 in 16.16.
     */
    public long unitScale = 65536L * 3/2;
    public Vec3	angularAccum, momentAccum;
    public Vec3	velocity, force, dragForce; 
    public Vec3	spin, linearAccum, torqueAccum;
    public boolean impulsePending = false;
    public Quaternion rotation, inverseRotation;
    public static int[] scratch = new int[16];
    public CarBody frame;
    public int stepCount;
    public Vec3	impulseLinear = new Vec3();
    public Vec3	impulseAngular = new Vec3();
    public Vec3	inertiaTensor;
    public int maxSpin;
    public static Vec3 tmpVecA = new Vec3();
    public static Vec3 tmpVecB = new Vec3();
    private static Quaternion tmpMatrixA = new Quaternion();
    private static Quaternion tmpMatrixB = new Quaternion();
	public Vec3	halfExtents;
 
    public final void init(int p_mass)
    {
        frame = new CarBody();
        invMass = 0;
        state = 3;
        mass = p_mass;
        velocity = new Vec3();
        force = new Vec3();
        rotation = new Quaternion();
        inverseRotation = new Quaternion();
        spin = new Vec3();
        dragForce = new Vec3();
        // a body without positive mass stays static
        if (p_mass > 0)
        {
            // (2^48 / m) >> 16 is the 16.16 reciprocal. For example, mass 131072 (2.0) gives 32768
            // (0.5).
            invMass = (int)((1L << 48) / p_mass >> 16);
            // invMass * 1.5, so invMass 32768 gives 49152. This caps impulse magnitudes.
            maxSpin = (int)((long)invMass * unitScale >> 16);
        }
        else
        { 
            state = 1; 
        }
        linearAccum = new Vec3();
        momentAccum = new Vec3();
        torqueAccum = new Vec3();
        angularAccum = new Vec3();

        halfExtents = new Vec3();
        inertiaTensor = new Vec3();
		
        if (p_mass > 0)
        {
            // setCenter must leave every half extent nonzero, because each one is divided into
            // 2^48 below.
            setCenter(halfExtents);
            inertiaTensor.set((int)((1L << 48) / halfExtents.x >> 16), (int)((1L << 48) / halfExtents.y >> 16), (int)((1L << 48) / halfExtents.z >> 16));
        }
    }
    public final void reset()
    {
        frame.reset();
        force.set(0,0,0);
        // The rotation goes back to (65536, 0, 0, 0) and its inverse is recomputed so toLocal and
        // toWorld stay consistent.
        rotation.set(65536, 0, 0, 0);
        rotation.inverseTo(inverseRotation);
        spin.set(0,0,0);
        dragForce.set(0,0,0);
        linearAccum.set(0,0,0);
        momentAccum.set(0,0,0);
        torqueAccum.set(0,0,0);
        angularAccum.set(0,0,0);
    }
    public abstract int getVertexCount();
    public abstract Vec3 getVertex(int idx);
    public abstract void setCenter(Vec3 center);
    public abstract int getFaceCount();
    public abstract Vec3 getFaceNormal(int idx);
    public abstract Vec3 getEdgeTangent(int idx);
    
    abstract public int findSupport (Vec3 direction, Vec3[] points);
    
    public void integrateRotation() 
    {
          Quaternion.toTransform(rotation, velocity, frame);
    }
    public static void averageVectors (Vec3[] v , Vec3 target_vec)
    {
        target_vec.set(v[0]);		
        for (int i = 1, c = v.length; i < c; i++)
        {
            target_vec.add(v[i]);
        }	
        // 1/n in 16.16. For example, n = 4 gives 16384 (0.25). v must not be empty.
        long f = (1L << 48) / ((long)v.length << 16);
        
        target_vec.scale((int)(f >> 16));
    }
    public final void addAcceleration(Vec3 v)
    {
        if (invMass>0)
        {
            state=3;
            linearAccum.add(v);
        }		
    }
    public final void applyForce(Vec3 v, Vec3 p)
    {
        if (invMass>0)
        {
            state=3;
            linearAccum.add(v);

            Vec3.subtract(p, velocity, tmpVecB);
            toLocal(this, tmpVecB, tmpVecB);		

            toLocal(this, v, tmpVecA);

            Vec3.cross(tmpVecB, tmpVecA, tmpVecB);
            momentAccum.add(tmpVecB);

        }		
    }
    public final void applyImpulse(int magnitude, Vec3 r_a, Vec3 dir, Vec3 pointLocal)
    {
        // A body without positive mass stays static, as in addAcceleration and applyForce.
        if (invMass <= 0) return;
        // Clamped to [-maxSpin, maxSpin].
        magnitude = Math.max(-maxSpin, Math.min(maxSpin, magnitude));

        state = 3;
        // Accumulated until flushImpulse runs in the next step.
        impulsePending = true;			

        Vec3.scaleTo(magnitude, dir, tmpVecB);
        impulseLinear.add(tmpVecB);		

        Vec3.scaleTo(magnitude, pointLocal, tmpVecB);
        Vec3.cross(r_a, tmpVecB, tmpVecB);		
        impulseAngular.add(tmpVecB);		
    }
    public final void applyDamping()
    {
        // 55705 / 65536 is about 0.85, so each flush keeps 85% of spin and force.
        int damping = 65536 - 9831; 
        spin.scale(damping);
        force.scale(damping);
    }
    public final void flushImpulse()
    {
        if (impulsePending)
        {
            impulseLinear.scale(mass);
            force.add(impulseLinear);

            // DeviceControl intensity is capped at 100 and lasts 500 ms. Failures are ignored.
            if(Mid.effectsEnabled)try{int intensity=Math.min(100,(int)impulseLinear.magnitude()/1000);
                DeviceControl.startVibra(intensity,500);
            }catch(Exception ex){};
			

            impulseLinear.set(0,0,0);

            Vec3.multiply(impulseAngular, inertiaTensor, impulseAngular);
            spin.add(impulseAngular);
            impulseAngular.set(0,0,0);

            applyDamping();

            impulsePending = false;
        }
    }
    
    /**
     * States 0 to 2 return before pending impulses are flushed. The add and apply methods set
     * state 3 again.
     */
    public final void step(boolean useGravity)
    {
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                return;
        }
        flushImpulse();		
        Vec3.scaleTo(mass, linearAccum, torqueAccum);
        if (useGravity) torqueAccum.add(Physics.gravity);
        linearAccum.set(0,0,0);

        Vec3.multiply(inertiaTensor, momentAccum, dragForce);
        momentAccum.set(0,0,0);

        // 2621 is 0.04 in 16.16 and 52 is 0.04² / 2. Position advances by v·dt + a·dt²/2 with dt =
        // 0.04.
        Vec3.scaleTo(2621, force, tmpVecA);
        velocity.add(tmpVecA);

        Vec3.scaleTo(52, torqueAccum, tmpVecA);
        velocity.add(tmpVecA);

        Quaternion.spinDerivative(rotation, spin, tmpMatrixA);		
        Quaternion.angularAcceleration(rotation, tmpMatrixA, dragForce, tmpMatrixB);

        Quaternion.scale(2621, tmpMatrixA, tmpMatrixA);
        Quaternion.add(rotation, tmpMatrixA, rotation);

        Quaternion.scale(52, tmpMatrixB, tmpMatrixB);
        Quaternion.add(rotation, tmpMatrixB, rotation);

        // Renormalized every step so fixed-point rounding does not drift the quaternion off unit
        // length.
        rotation.normalize();

        Vec3.scaleTo(2621, torqueAccum, tmpVecA);
        force.add(tmpVecA);

        Vec3.scaleTo(2621, dragForce, tmpVecB);
        spin.add(tmpVecB);
        integrateRotation();		

        // Must follow any rotation change, because toLocal and toWorld read the cached inverse.
        rotation.inverseTo(inverseRotation);		
    }
    /**
     * Energy is the sum of halfExtents·spin² and invMass·|force|², halved by 32768. If the result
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

        int v2 = Vec3.dot(force, force);
        energy +=(int)((long)invMass * v2 >> 16);
                            

        int sleep_limit = 0x00320000;
        if ((int)(32768L * energy >> 16) < sleep_limit)
        {
            state = 2;								
        }
    }	
    /**
     * Uses the static temporaries that step also uses, so calls must not overlap.
     */
    public static void toWorld(VehicleBody body, Vec3 source, Vec3 target)
    {
        tmpMatrixA.setFromVector(source);	
        Quaternion.multiply(body.rotation, tmpMatrixA, tmpMatrixA);	
        Quaternion.multiply(tmpMatrixA, body.inverseRotation, tmpMatrixA);	
        target.setFromQuaternion(tmpMatrixA);		
    }

    public static void toLocal(VehicleBody body, Vec3 source, Vec3 target)
    {
        tmpMatrixA.setFromVector(source);	
        Quaternion.multiply(body.inverseRotation, tmpMatrixA, tmpMatrixA);		
        Quaternion.multiply(tmpMatrixA, body.rotation, tmpMatrixA);	
        target.setFromQuaternion(tmpMatrixA);	
    }
    public void projectRange(Vec3 direction, int[] halfRange)
    {
        projectRangeScaled(direction, halfRange);
        int tmp = halfRange[0];
        int halfDiff = halfRange[1];
        // Center and half width become min and max. For example, center 3 and half width 1 give
        // [2, 4].
        halfRange[0] = tmp - halfDiff;	
        halfRange[1] = tmp + halfDiff;	
    }
    public void projectRangeScaled(Vec3 normal_dir, int[] halfRange)
    {			
        projectRange(normal_dir, halfRange);
        int tmp = halfRange[0];
        int halfDiff = halfRange[1];

        // Min and max become center (min + max) / 2 and half width (max - min) / 2.
        halfRange[0] = (int)((halfDiff + tmp) * 32768L >> 16);
        halfRange[1] = (int)((halfDiff - tmp) * 32768L >> 16);
    }

}
