/*
 * Models an oriented box for collision. It keeps the box's center and half extents in its own
 * frame. On each update() it caches the three world axes from the frame matrix and the eight world
 * corners. The collision queries (support points, face normals, edge tangents, projected ranges)
 * read only these caches, so any change of position or rotation must be followed by update() or
 * setTransform() before querying.
 */
package app.text;

/**
 * Box-shaped body. Its corners are center +- the half extents in its own frame; update() brings
 * the placement, the world axes and the world corners up to date.
 */
public final class Scene extends VehicleBody {

    private final Vec3 half = new Vec3();
    private final Vec3 center = new Vec3();
    private final Vec3[] axes = {new Vec3(), new Vec3(), new Vec3()};
    private final Vec3[] corners = new Vec3[8];
    /**
     * Scratch vector shared by updateFrame and projectRangeScaled; its contents only hold within
     * one call.
     */
    private final Vec3 local = new Vec3();

    /** rotation may be null for none; inverseMass is 0 for a static box. */
    public Scene(Quaternion rotation, int inverseMass, Vec3 halfExtents, Vec3 center) {
        half.set(halfExtents);
        this.center.set(center);
        // The corner vectors must exist before update() below, which writes into every one of
        // them.
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vec3();
        }
        init(inverseMass);
        if (rotation != null) {
            this.rotation.set(rotation.w, rotation.x, rotation.y, rotation.z);
        }
        update();
    }

    public void update() {
        updateFrame();
        // Runs after updateFrame so inverseRotation always matches the rotation the frame was
        // built from.
        rotation.inverseTo(inverseRotation);
    }

    /** Moves the body to the placement's translation. */
    public void setTransform(CarBody placement) {
        // Only the translation is taken; the body's rotation is left as it was.
        CarBody.extractTranslation(placement.matrix, position);
        update();
    }

    public void updateFrame() {
        super.updateFrame();
        int[] m = frame.matrix;
        for (int i = 0; i < 3; i++) {
            // Axis i is column i of frame.matrix, read with a stride of 4, so it is the body's
            // local axis i expressed in world coordinates.
            axes[i].set(m[i], m[4 + i], m[8 + i]);
        }
        for (int i = 0; i < 8; i++) {
            // Bit 1 of i picks the x sign, bit 0 the y sign and bit 2 the z sign; for example i =
            // 5 gives center + (-x, +y, +z).
            local.set(center.x + ((i & 2) == 0 ? -half.x : half.x), center.y + ((i & 1) == 0 ? -half.y : half.y),
                    center.z + ((i & 4) == 0 ? -half.z : half.z));
            frame.transform(local, corners[i]);
        }
    }

    public int getVertexCount() {
        return 8;
    }

    /** Corner i in the world: bit 0 picks +y, bit 1 +x, bit 2 +z. */
    public Vec3 getVertex(int idx) {
        return corners[idx];
    }

    /** Writes the half extents. */
    public void getHalfExtents(Vec3 out) {
        out.set(half);
    }

    public int getFaceCount() {
        // Opposite faces share a normal up to sign, so the three axes stand for all six faces.
        return 3;
    }

    /** The body's axis idx in the world. */
    public Vec3 getFaceNormal(int idx) {
        return axes[idx];
    }

    public Vec3 getEdgeTangent(int idx) {
        return axes[idx];
    }

    public int findSupport(Vec3 direction, Vec3[] points) {
        // Because support allows a tolerance of 64, a direction along a face axis returns that
        // face's four corners.
        return Triangle.support(corners, direction, points);
    }

    /** The center and the half width of the box along normal. */
    public void projectRangeScaled(Vec3 normal, int[] halfRange) {
        // local is reused here as scratch for the world center.
        frame.transform(center, local);
        halfRange[0] = Vec3.dot(local, normal);
        // The half width is the sum over the axes of |axis·normal| times that half extent, each
        // shifted right 16 to stay in 16.16; a unit normal along axis 0 gives just half.x.
        halfRange[1] = (int) ((long) Math.abs(Vec3.dot(axes[0], normal)) * half.x >> 16)
                + (int) ((long) Math.abs(Vec3.dot(axes[1], normal)) * half.y >> 16)
                + (int) ((long) Math.abs(Vec3.dot(axes[2], normal)) * half.z >> 16);
    }
}
