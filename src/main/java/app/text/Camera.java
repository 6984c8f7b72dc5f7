/*
 * Holds a viewer's position and axes, set by lookAt, and uses them both to map world points into
 * view space and to test boxes against the view volume and the fog's far distance. cull reuses
 * toView, so lookAt must run before either gives meaningful results.
 */
package app.text;

/**
 * A viewer with a 90 degree horizontal field of view. It is its own frustum: cull() tells whether
 * a box can be seen, and toView() turns a world point into view space (x right, y up, z ahead).
 */
public final class Camera {

    public final Camera frustum = this;
    public final int width, height;
    /** Screen pixels per unit at depth 1. */
    public final int focal;
    public final Vec3 position = new Vec3(), right = new Vec3(), up = new Vec3(), ahead = new Vec3();
    /**
     * fogFar also serves as the far limit for cull, and it defaults to 1000 in 16.16.
     */
    public int fogNear, fogFar = 1000 << 16;
    private final Vec3 tmp = new Vec3();

    public Camera(int width, int height) {
        this.width = width;
        this.height = height;
        focal = width / 2;
    }

    public void lookAt(Vec3 position, Vec3 direction, Vec3 up) {
        this.position.set(position);
        ahead.set(direction);
        ahead.length();
        Vec3.cross(ahead, up, right);
        right.length();
        Vec3.cross(right, ahead, this.up);
    }

    /** Fog thickens from near to far, beyond which nothing is drawn; the density is not used. */
    public void setFog(int density, int near, int far) {
        fogNear = near;
        fogFar = far;
    }

    public void toView(Vec3 world, Vec3 out) {
        Vec3.subtract(world, position, tmp);
        out.set(Vec3.dot(tmp, right), Vec3.dot(tmp, up), Vec3.dot(tmp, ahead));
    }

    /** -1 when the box lies wholly outside one side of the view, 0 otherwise. */
    public int cull(BoundsBox box) {
        // Each bit stands for one side: 1 behind, 2 beyond fogFar, 4 and 8 left and right, 16 and
        // 32 below and above. ANDing over all eight corners keeps only the sides that every corner
        // lies outside.
        int outside = 63;
        Vec3 corner = new Vec3(), view = new Vec3();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.min.x : box.max.x, (i & 2) == 0 ? box.min.y : box.max.y,
                    (i & 4) == 0 ? box.min.z : box.max.z);
            toView(corner, view);
            long sx = (long) view.x * focal, sy = (long) view.y * focal;
            // For an even width, focal is exactly width/2, so sx < -hw reduces to x < -z, which
            // gives the 90 degree horizontal view; vertically the edge is y = z * height / width.
            long hw = (long) view.z * width / 2, hh = (long) view.z * height / 2;
            outside &= (view.z < 0 ? 1 : 0) | (view.z > fogFar ? 2 : 0) | (sx < -hw ? 4 : 0) | (sx > hw ? 8 : 0)
                    | (sy < -hh ? 16 : 0) | (sy > hh ? 32 : 0);
        }
        return outside != 0 ? -1 : 0;
    }
}
