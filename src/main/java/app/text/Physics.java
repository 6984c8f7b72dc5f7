/*
 * Advances every registered body once per tick and resolves contacts corner by corner. Each corner
 * of a moving body is tested against the faces of three track pieces, in each piece's own frame,
 * and against the boxes of other bodies whose state is 1. A contact moves the body out along the
 * contact normal and, if the corner still moves into the surface, applies an impulse. The body
 * list is static and is cleared when a Physics is constructed, so bodies must be added after that.
 */
package app.text;

import java.util.Vector;

/**
 * The world: steps its bodies at the game's 40 ms tick while enabled, and keeps the moving ones
 * out of the loaded track pieces (RaceGame.sectorLists, placed by RaceGame.piecePlacements) and out of
 * static boxes whose state is 1.
 */
public final class Physics {

    /** 9.8 down. */
    public static Vec3 gravity = new Vec3(0, -642253, 0);

    /** How deep a corner may be behind a face and still be pushed back out of it. */
    private static final int MAX_DEPTH = 2 << 16;

    /**
     * Shared by all instances; constructing a new Physics empties it.
     */
    private static Vector bodies = new Vector();
    private boolean enabled;
    /**
     * Scratch vectors reused across calls. normal carries the contact normal from collide or
     * collideBox into pushOut, so it must be set before each pushOut.
     */
    private final Vec3 local = new Vec3(), normal = new Vec3(), lever = new Vec3(), velocity = new Vec3();

    public Physics() {
        bodies.removeAllElements();
    }

    public static void add(VehicleBody body) {
        bodies.addElement(body);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** One tick: moves and collides the bodies while enabled; always refreshes their placement. */
    public void step() {
        for (int i = 0; i < bodies.size(); i++) {
            VehicleBody body = (VehicleBody) bodies.elementAt(i);
            // A body with zero or negative mass is never stepped or collided, but a Scene among
            // such bodies is still updated.
            boolean moving = enabled && body.mass > 0;
            if (moving) {
                body.step(true);
            }
            if (body instanceof Scene) {
                ((Scene) body).update();
                if (moving) {
                    collide((Scene) body);
                }
            }
            if (moving) {
                body.checkSleep();
            }
        }
    }

    private void collide(Scene body) {
        for (int c = 0; c < body.getVertexCount(); c++) {
            Vec3 corner = body.getVertex(c);
            // Only the first three pieces are checked. The corner is moved into each piece's frame
            // so that the stored triangles can be used as they are.
            for (int i = 0; RaceGame.sectorLists != null && i < 3; i++) {
                RaceGame.piecePlacements[i].untransform(corner, local);
                // List 0 holds the road faces, the only list groundBelow reads. A null list ends
                // the scan for that piece.
                for (int list = 0; list < 2 && RaceGame.sectorLists[i][list] != null; list++) {
                    Vector faces = RaceGame.sectorLists[i][list];
                    for (int f = 0; f < faces.size(); f++) {
                        Triangle t = (Triangle) faces.elementAt(f);
                        int depth = t.depthBelow(local, MAX_DEPTH);
                        if (depth >= 0) {
                            RaceGame.piecePlacements[i].rotate(t.normal, normal);
                            pushOut(body, corner, depth);
                            // The push has moved the body, so local is recomputed from corner
                            // before the next face is tested.
                            RaceGame.piecePlacements[i].untransform(corner, local);
                        }
                    }
                }
            }
            for (int i = 0; i < bodies.size(); i++) {
                VehicleBody other = (VehicleBody) bodies.elementAt(i);
                if (other != body && other.state == 1 && other instanceof Scene) {
                    collideBox(body, (Scene) other, corner);
                }
            }
        }
    }

    /** Pushes a corner inside a static box out through its nearest face. */
    private void collideBox(Scene body, Scene box, Vec3 corner) {
        int[] range = new int[2];
        int best = Integer.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            Vec3 axis = box.getFaceNormal(a);
            box.projectRangeScaled(axis, range);
            // d is the corner's offset from range[0] along the axis, and depth is how far inside
            // the slab of half width range[1] it lies. With range (10, 3), a projection of 12
            // gives depth 1, and 14 gives -1.
            int d = Vec3.dot(corner, axis) - range[0];
            int depth = range[1] - Math.abs(d);
            if (depth <= 0) {
                return;
            }
            if (depth < best) {
                best = depth;
                normal.set(axis);
                // Flips the normal to the side of the box the corner is on, so the push carries
                // the corner out through the nearer face.
                if (d < 0) {
                    normal.scale(-65536);
                }
            }
        }
        pushOut(body, corner, best);
    }

    /** Moves the body depth along normal and stops the corner's motion into the face. */
    private void pushOut(Scene body, Vec3 corner, int depth) {
        Vec3.scaleTo(depth, normal, lever);
        body.position.add(lever);
        body.update();
        Vec3.subtract(corner, body.position, lever);
        VehicleBody.toWorld(body, body.spin, velocity);
        // The corner's point velocity is the spin, turned into world axes, crossed with the arm
        // from the center, plus the linear velocity.
        Vec3.cross(velocity, lever, velocity);
        velocity.add(body.velocity);
        int into = Vec3.dot(velocity, normal);
        if (into < 0) {
            VehicleBody.toLocal(body, lever, lever);
            VehicleBody.toLocal(body, normal, local);
            // Only a corner moving into the surface receives an impulse, sized by its speed along
            // the normal times the mass. The arm and the normal are also passed in body axes.
            body.applyImpulse((int) (-(long) into * body.mass >> 16), lever, normal, local);
        }
    }

    /**
     * The height of the highest road face under p (world) that is not more than reach above it,
     * with its normal in normalOut; Integer.MIN_VALUE when there is none.
     */
    public static int groundBelow(Vec3 p, int reach, Vec3 normalOut) {
        int best = Integer.MIN_VALUE;
        Vec3 local = new Vec3();
        for (int i = 0; RaceGame.sectorLists != null && i < 3; i++) {
            Vector faces = RaceGame.sectorLists[i][0];
            if (faces == null) {
                continue;
            }
            RaceGame.piecePlacements[i].untransform(p, local);
            for (int f = 0; f < faces.size(); f++) {
                Triangle t = (Triangle) faces.elementAt(f);
                Vec3 n = t.normal, v = t.vertices[0];
                if (n.y <= 0 || !over(t, local)) {
                    continue;
                }
                // Solves the face plane n·(q - v) = 0 for its height at the point's x and z, so a
                // flat face with normal (0, 65536, 0) gives v.y everywhere. Faces with n.y <= 0
                // were skipped above, so the division never uses a zero or downward n.y.
                int h = v.y - (int) (((long) n.x * (local.x - v.x) + (long) n.z * (local.z - v.z)) / n.y);
                if (h > best && h <= local.y + reach) {
                    best = h;
                    RaceGame.piecePlacements[i].rotate(n, normalOut);
                }
            }
        }
        return best;
    }

    /** Whether p lies over the triangle, seen from above. */
    private static boolean over(Triangle t, Vec3 p) {
        for (int i = 0; i < 3; i++) {
            Vec3 a = t.vertices[i], b = t.vertices[(i + 1) % 3];
            // Takes the cross product of the edge and the point in the x-z plane. A point on an
            // edge counts as over, and a triangle whose corners run the other way round never
            // matches.
            long side = (long) (b.z - a.z) * (p.x - a.x) - (long) (b.x - a.x) * (p.z - a.z);
            if (side < 0) {
                return false;
            }
        }
        return true;
    }
}
