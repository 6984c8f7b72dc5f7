/*
 * Provides the fixed-point vector math that the bodies and wheels use. Every product is formed in
 * long and shifted right 16. Every static operation reads all its inputs before calling set, so
 * out may be the same object as a or b.
 */
package app.text;

/**
 * Vector in 16.16 fixed point, where 65536 is 1.0. The static operations may write into one of
 * their arguments.
 */
public final class Vec3 {

    public int x, y, z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    /** Scales in place by k. */
    public void scale(int k) {
        // k is 16.16, so 65536 leaves the vector unchanged and 32768 halves it.
        scaleTo(k, this, this);
    }

    public int magnitude() {
        // Goes through double so the squares cannot overflow; the result is in the same 16.16
        // units.
        return (int) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }

    /** Makes this a unit vector and returns its old length; a zero vector stays zero. */
    public int length() {
        int length = magnitude();
        // A zero length is skipped to avoid dividing by zero. Example: (3.0, 4.0, 0) has length
        // 327680, so x becomes (196608 << 16) / 327680 = 39321, about 0.6.
        if (length != 0) {
            set((int) (((long) x << 16) / length), (int) (((long) y << 16) / length),
                    (int) (((long) z << 16) / length));
        }
        return length;
    }

    /** Length of the x and z parts. */
    public int horizontalLength() {
        return (int) Math.sqrt((double) x * x + (double) z * z);
    }

    public void setFromQuaternion(Quaternion q) {
        set(q.x, q.y, q.z);
    }

    public int getY() {
        return y;
    }

    public static int dot(Vec3 a, Vec3 b) {
        // Example: (1.0, 0, 0)·(2.0, 0, 0) = 65536 * 131072 >> 16 = 131072, which is 2.0.
        return (int) (((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z) >> 16);
    }

    public static void cross(Vec3 a, Vec3 b, Vec3 out) {
        out.set((int) (((long) a.y * b.z - (long) a.z * b.y) >> 16),
                (int) (((long) a.z * b.x - (long) a.x * b.z) >> 16),
                (int) (((long) a.x * b.y - (long) a.y * b.x) >> 16));
    }

    /** Component by component. */
    public static void multiply(Vec3 a, Vec3 b, Vec3 out) {
        out.set((int) ((long) a.x * b.x >> 16), (int) ((long) a.y * b.y >> 16), (int) ((long) a.z * b.z >> 16));
    }

    public static void subtract(Vec3 a, Vec3 b, Vec3 out) {
        out.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static void scaleTo(int k, Vec3 v, Vec3 out) {
        out.set((int) ((long) k * v.x >> 16), (int) ((long) k * v.y >> 16), (int) ((long) k * v.z >> 16));
    }
}
