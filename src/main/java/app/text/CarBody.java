/*
 * Stores a rotation plus a translation as a flat 12-int array and applies it, or its inverse, to
 * points. The matrix can be rebuilt as a yaw, copied from another body, or expanded to a 4x4
 * array.
 */
package app.text;

/**
 * Rigid placement: a 3x3 rotation and a translation in 16.16 fixed point, kept as the rows of a
 * 3x4 matrix (translation in the last column).
 */
public final class CarBody {

    public final int[] matrix = new int[12];

    public CarBody() {
        reset();
    }

    public void reset() {
        for (int i = 0; i < 12; i++) {
            // Indices 0, 5 and 10 form the diagonal of the 3x4 layout, so this gives the identity
            // rotation with zero translation.
            matrix[i] = i % 5 == 0 ? 65536 : 0;
        }
    }

    public void setPosition(int x, int y, int z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }

    public void setPosition(Vec3 v) {
        setPosition(v.x, v.y, v.z);
    }

    /** Turns the rotation to a yaw about y in 16.16 degrees, clockwise seen from above. */
    public void setYaw(int degrees) {
        double a = Math.toRadians(degrees / 65536.0);
        // Only entries 0, 2, 8 and 10 carry the turn: a yaw of 90 degrees (5898240) maps
        // (65536,0,0) to (0,0,65536).
        int c = (int) (Math.cos(a) * 65536), s = (int) (Math.sin(a) * 65536);
        matrix[0] = c;
        matrix[1] = 0;
        matrix[2] = -s;
        matrix[4] = 0;
        matrix[5] = 65536;
        matrix[6] = 0;
        matrix[8] = s;
        matrix[9] = 0;
        matrix[10] = c;
    }

    public void copyFrom(CarBody other) {
        System.arraycopy(other.matrix, 0, matrix, 0, 12);
    }

    /** Writes the placement out as a row-major 4x4 matrix. */
    public void setMatrix(int[] out) {
        System.arraycopy(matrix, 0, out, 0, 12);
        // The added bottom row (0, 0, 0, 1) completes a homogeneous 4x4 matrix, so out needs at
        // least 16 entries.
        out[12] = out[13] = out[14] = 0;
        out[15] = 65536;
    }

    public static void extractTranslation(int[] matrix, Vec3 out) {
        out.set(matrix[3], matrix[7], matrix[11]);
    }

    /** out = rotation * v, without the translation. */
    public void rotate(Vec3 v, Vec3 out) {
        int[] m = matrix;
        // Products are taken in long and shifted back by 16, so 16.16 times 16.16 stays 16.16
        // without an int overflow.
        out.set((int) (((long) m[0] * v.x + (long) m[1] * v.y + (long) m[2] * v.z) >> 16),
                (int) (((long) m[4] * v.x + (long) m[5] * v.y + (long) m[6] * v.z) >> 16),
                (int) (((long) m[8] * v.x + (long) m[9] * v.y + (long) m[10] * v.z) >> 16));
    }

    /** out = rotation * v + translation. */
    public void transform(Vec3 v, Vec3 out) {
        rotate(v, out);
        out.set(out.x + matrix[3], out.y + matrix[7], out.z + matrix[11]);
    }

    /** The inverse of transform. */
    public void untransform(Vec3 v, Vec3 out) {
        int[] m = matrix;
        // Subtracts the translation, then multiplies by the transposed rotation (columns instead
        // of rows), which undoes transform only while the rotation part stays orthonormal.
        long x = v.x - m[3], y = v.y - m[7], z = v.z - m[11];
        out.set((int) ((m[0] * x + m[4] * y + m[8] * z) >> 16), (int) ((m[1] * x + m[5] * y + m[9] * z) >> 16),
                (int) ((m[2] * x + m[6] * y + m[10] * z) >> 16));
    }
}
