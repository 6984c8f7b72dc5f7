/*
 * Provides a scripted pilot for race tests. The constructor lays a path of points over the circuit
 * from RaceGame.raceEntries. Each drive() call picks the next target point and sets the steering
 * and braking flags from the car's position and heading.
 */
package app.text;

import java.util.Vector;

/**
 * Test driver: steers the car along the centre line of the loaded circuit through
 * RaceGame.inputFlags, as the steering keys would, and brakes before curves.
 */
final class Driver {

    private final Vector line = new Vector();
    private int next;

    Driver() {
        for (int i = 0; i < RaceGame.raceEntries.size(); i++) {
            CameraPose e = (CameraPose) RaceGame.raceEntries.elementAt(i);
            // The rotation is read as whole degrees from its high 16 bits; the piece center is
            // scaled from x and y, with the integer division done first.
            double r = Math.toRadians((e.rotation >> 16)), cx = e.x / 128 * 100.0, cz = e.y / 128 * 100.0;
            int turn = e.name.equals("curvaizq") ? 1 : e.name.equals("curvader") ? -1 : 0;
            for (int k = 0; k < 8; k++) {
                double t = Math.PI / 2 * k / 8, x, z;
                if (turn == 0) {
                    x = 0;
                    z = -50 + 100.0 * k / 8;
                } else {
                    // Curve pieces follow a quarter circle of radius 50 from the piece's near
                    // edge; curvaizq takes sign 1 and curvader takes -1.
                    x = turn * (50 - 50 * Math.cos(t));
                    z = -50 + 50 * Math.sin(t);
                }
                // Each point stores x and z rotated by the piece's angle, plus the turn sign used
                // for braking.
                line.addElement(new double[] {cx + x * Math.cos(r) + z * Math.sin(r), cz - x * Math.sin(r) + z * Math.cos(r), turn});
            }
        }
    }

    /** One decision, for the car as it is now. */
    void drive(RaceGame race) {
        Scene body = race.car.scene;
        double px = body.position.x / 65536.0, pz = body.position.z / 65536.0;
        // The car faces along minus its third axis.
        double fx = -body.getFaceNormal(2).x / 65536.0, fz = -body.getFaceNormal(2).z / 65536.0;
        double[] p = (double[]) line.elementAt(next);
        // Targets within 14 units or behind the car are skipped; the last point is never passed.
        while (next < line.size() - 1 && (Math.hypot(p[0] - px, p[1] - pz) < 14 || fx * (p[0] - px) + fz * (p[1] - pz) < 0)) {
            p = (double[]) line.elementAt(++next);
        }
        double side = fz * (p[0] - px) - fx * (p[1] - pz);
        double ahead = fx * (p[0] - px) + fz * (p[1] - pz);
        // The target must be off to the side by more than 8% of its distance ahead before the car
        // steers, a dead band that stops weaving.
        int flags = side > 0.08 * Math.abs(ahead) ? 8 : side < -0.08 * Math.abs(ahead) ? 2 : 0;
        boolean curve = false;
        for (int k = next; k < Math.min(line.size(), next + 12); k++) {
            curve |= ((double[]) line.elementAt(k))[2] != 0;
        }
        // Brakes only when a curve point lies within the next 12 and gearSpeed exceeds 80 in
        // 16.16.
        if (curve && race.car.gearSpeed > 80 << 16) {
            flags |= 4;
        }
        RaceGame.inputFlags = flags;
    }
}
