/*
 * Represents one triangle of track geometry for collision. The constructor derives the three edge
 * directions and the unit normal once, and the queries then read those together with the corner
 * vectors passed in. support is a static helper that the box body also uses for its corners.
 * depthBelow is the ground test: it checks the distance from the plane first, then the side of
 * each of the three edges.
 */
package app.text;

/**
 * Triangle of a track piece, in the piece's own frame. Its normal follows the right-hand rule
 * over its corners.
 */
public final class Triangle extends VehicleBody {

    public final Vec3[] vertices;
    public final Vec3 normal = new Vec3();
    /**
     * edges[i] runs from vertex i to vertex i+1, wrapping, and is normalized after the normal is
     * built.
     */
    private final Vec3[] edges = {new Vec3(), new Vec3(), new Vec3()};
    /** Temporaries of depthBelow, which only the physics step calls. */
    private static final Vec3 scratch = new Vec3(), scratchSide = new Vec3();

    public Triangle(Vec3 a, Vec3 b, Vec3 c, int inverseMass) {
        vertices = new Vec3[] {a, b, c};
        for (int i = 0; i < 3; i++) {
            Vec3.subtract(vertices[(i + 1) % 3], vertices[i], edges[i]);
        }
        // The cross product uses the raw edges, before they are normalized below; length() then
        // makes the normal unit length.
        Vec3.cross(edges[0], edges[1], normal);
        normal.length();
        for (int i = 0; i < 3; i++) {
            edges[i].length();
        }
        init(inverseMass);
    }

    public int getVertexCount() {
        return 3;
    }

    public Vec3 getVertex(int idx) {
        return vertices[idx];
    }

    /** Writes the half extents of the triangle's bounds. */
    public void getHalfExtents(Vec3 out) {
        int[] range = new int[2];
        int[] half = new int[3];
        Vec3 axis = new Vec3();
        for (int i = 0; i < 3; i++) {
            // 65536 is 1.0, so each pass projects the corners on one world axis.
            axis.set(i == 0 ? 65536 : 0, i == 1 ? 65536 : 0, i == 2 ? 65536 : 0);
            projectRange(axis, range);
            // The floor of 1 keeps a flat axis, such as y for a level triangle, from getting a
            // zero extent.
            half[i] = Math.max(1, (range[1] - range[0]) / 2);
        }
        out.set(half[0], half[1], half[2]);
    }

    public int getFaceCount() {
        return 1;
    }

    public Vec3 getFaceNormal(int idx) {
        return normal;
    }

    public Vec3 getEdgeTangent(int idx) {
        return edges[idx];
    }

    public int findSupport(Vec3 direction, Vec3[] points) {
        return support(vertices, direction, points);
    }

    /** The corners furthest along direction, into points; returns how many. */
    static int support(Vec3[] corners, Vec3 direction, Vec3[] points) {
        // Corners within 64 of the best dot count as ties, so a flat face returns all its corners;
        // points must have room for corners.length entries.
        int best = Integer.MIN_VALUE, count = 0;
        for (int i = 0; i < corners.length; i++) {
            int d = Vec3.dot(corners[i], direction);
            // A clearly larger dot starts a new set. Trace with dots 100, 130, 300: 100 sets best,
            // 130 joins as a tie without moving best, and 300 resets the set, so 1 is returned.
            if (d > best + 64) {
                best = d;
                count = 0;
            }
            if (d >= best - 64) {
                points[count++] = corners[i];
            }
        }
        return count;
    }

    /** The least and the greatest projection of the corners on direction. */
    public void projectRange(Vec3 direction, int[] range) {
        range[0] = Integer.MAX_VALUE;
        range[1] = Integer.MIN_VALUE;
        for (int i = 0; i < 3; i++) {
            int d = Vec3.dot(vertices[i], direction);
            range[0] = Math.min(range[0], d);
            range[1] = Math.max(range[1], d);
        }
    }

    /**
     * How far the point p (in the piece's frame) is below the plane, when it lies over the
     * triangle and less than maxDepth deep; otherwise -1.
     */
    public int depthBelow(Vec3 p, int maxDepth) {
        Vec3 d = scratch, side = scratchSide;
        Vec3.subtract(p, vertices[0], d);
        // Positive when p is on the side opposite the normal; 0 means p is on the plane.
        int depth = -Vec3.dot(d, normal);
        if (depth < 0 || depth > maxDepth) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            Vec3.subtract(p, vertices[i], d);
            Vec3.cross(edges[i], d, side);
            // p lies over the triangle only when it is on the inner side of all three edges, that
            // is, edge × (p − vertex) has a non-negative component along the normal for corners
            // ordered around it.
            if (Vec3.dot(side, normal) < 0) {
                return -1;
            }
        }
        return depth;
    }
}
