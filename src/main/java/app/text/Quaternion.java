/*
 * Represents an orientation as a quaternion and supplies the operations an integrator needs: the
 * Hamilton product, sum, scaling, and the first and second time derivatives from body-frame spin
 * and angular acceleration. toTransform turns the result into a CarBody matrix, and setTransform
 * builds a quaternion from three angles. Every product is formed in long and shifted right by 16.
 */
package app.text;

/**
 * Rotation quaternion (w, x, y, z) in 16.16 fixed point. A new one is the identity. The static
 * operations may write into one of their arguments.
 */
public final class Quaternion {

    public int w = 65536, x, y, z;

    public void set(int w, int x, int y, int z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The conjugate, which is the inverse of a unit quaternion. */
    public void inverseTo(Quaternion out) {
        out.set(w, -x, -y, -z);
    }

    public void normalize() {
        // The length is computed in double so the sum of squares cannot overflow; a zero
        // quaternion is left unchanged.
        double length = Math.sqrt((double) w * w + (double) x * x + (double) y * y + (double) z * z);
        if (length > 0) {
            double k = 65536.0 / length;
            set((int) (w * k), (int) (x * k), (int) (y * k), (int) (z * k));
        }
    }

    /** The pure quaternion (0, v). */
    public void setFromVector(Vec3 v) {
        set(0, v.x, v.y, v.z);
    }

    public static void multiply(Quaternion a, Quaternion b, Quaternion out) {
        long w = (long) a.w * b.w - (long) a.x * b.x - (long) a.y * b.y - (long) a.z * b.z;
        long x = (long) a.w * b.x + (long) a.x * b.w + (long) a.y * b.z - (long) a.z * b.y;
        long y = (long) a.w * b.y - (long) a.x * b.z + (long) a.y * b.w + (long) a.z * b.x;
        long z = (long) a.w * b.z + (long) a.x * b.y - (long) a.y * b.x + (long) a.z * b.w;
        // All four parts are computed into locals before out is written, which is what allows out
        // to be a or b.
        out.set((int) (w >> 16), (int) (x >> 16), (int) (y >> 16), (int) (z >> 16));
    }

    public static void add(Quaternion a, Quaternion b, Quaternion out) {
        out.set(a.w + b.w, a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static void scale(int k, Quaternion q, Quaternion out) {
        out.set((int) ((long) k * q.w >> 16), (int) ((long) k * q.x >> 16), (int) ((long) k * q.y >> 16),
                (int) ((long) k * q.z >> 16));
    }

    /** dq/dt = q (0, spin) / 2, with the spin in the body's own frame. */
    public static void spinDerivative(Quaternion q, Vec3 spin, Quaternion out) {
        Quaternion s = new Quaternion();
        s.setFromVector(spin);
        multiply(q, s, out);
        // 32768 is 0.5 in 16.16, the factor of one half.
        scale(32768, out, out);
    }

    /**
     * d2q/dt2 = q (0, alpha) / 2 - |dq/dt|^2 q, from the rotation, its derivative and the angular
     * acceleration in the body's frame.
     */
    public static void angularAcceleration(Quaternion q, Quaternion derivative, Vec3 alpha, Quaternion out) {
        // The squared norm of the derivative, in 16.16.
        int speed = (int) (((long) derivative.w * derivative.w + (long) derivative.x * derivative.x
                + (long) derivative.y * derivative.y + (long) derivative.z * derivative.z) >> 16);
        Quaternion a = new Quaternion();
        a.setFromVector(alpha);
        // Writing the product back into a works because multiply reads both of its inputs before
        // it writes.
        multiply(q, a, a);
        scale(32768, a, a);
        Quaternion b = new Quaternion();
        scale(-speed, q, b);
        add(a, b, out);
    }

    /** The placement with this rotation and the given translation. */
    public static void toTransform(Quaternion q, Vec3 position, CarBody frame) {
        long w = q.w, x = q.x, y = q.y, z = q.z;
        int[] m = frame.matrix;
        // The rotation matrix of a unit quaternion. Each pair product is 32.32, so doubling and
        // shifting by 16 returns 16.16. q must be of unit length; any other length scales and
        // skews the matrix.
        m[0] = (int) (65536 - (2 * (y * y + z * z) >> 16));
        m[1] = (int) (2 * (x * y - w * z) >> 16);
        m[2] = (int) (2 * (x * z + w * y) >> 16);
        m[4] = (int) (2 * (x * y + w * z) >> 16);
        m[5] = (int) (65536 - (2 * (x * x + z * z) >> 16));
        m[6] = (int) (2 * (y * z - w * x) >> 16);
        m[8] = (int) (2 * (x * z - w * y) >> 16);
        m[9] = (int) (2 * (y * z + w * x) >> 16);
        m[10] = (int) (65536 - (2 * (x * x + y * y) >> 16));
        frame.setPosition(position);
    }

    /**
     * Sets q to a turn by yaw about y, then pitch about x, then roll about z, each in 16.16
     * degrees (11796480 is 180.0), counterclockwise seen from the axis' positive end.
     */
    public static void setTransform(int yaw, int pitch, int roll, Quaternion q) {
        // Composes the turns as successive right multiplications of the identity, giving q = yaw *
        // pitch * roll.
        q.set(65536, 0, 0, 0);
        Quaternion turn = new Quaternion();
        axisTurn(yaw, 0, 1, 0, turn);
        multiply(q, turn, q);
        axisTurn(pitch, 1, 0, 0, turn);
        multiply(q, turn, q);
        axisTurn(roll, 0, 0, 1, turn);
        multiply(q, turn, q);
    }

    private static void axisTurn(int degrees, int ax, int ay, int az, Quaternion out) {
        // Uses half the angle, as rotation quaternions do, so a yaw of 11796480 (180 degrees)
        // gives (0, 0, 65536, 0).
        double half = Math.toRadians(degrees / 65536.0) / 2;
        int s = (int) (Math.sin(half) * 65536);
        // ax, ay and az are 0 or 1 here, choosing which vector part carries the sine.
        out.set((int) (Math.cos(half) * 65536), ax * s, ay * s, az * s);
    }
}
