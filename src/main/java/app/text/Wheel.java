/*
 * Simulates one wheel as a suspension force plus tyre forces on the car. Each update, step()
 * places the hub in the world, asks Physics for the road below and records the suspension
 * compression. finish() then reads velocity and the public drive fields (torque, steerAngle,
 * braking, grip) and turns them into force. render() draws the mesh at the hub, turned with the
 * car body and the steering.
 */
package app.text;

/**
 * A wheel of the car: a spring and damper between the body and the road under the wheel, drive
 * and brake forces along the wheel's heading and side grip across it, both limited by the grip
 * times the load. step() finds the road under the wheel; the car then sets velocity to the
 * body's velocity at the wheel, and finish() computes force.
 */
public final class Wheel {

    /** Wheels counted as stuck in this update: those off the road. */
    public static int offRoadCount;

    public boolean enabled = true, driven, steered, hasClutch;
    public int grip, torque, steerAngle, clutch, braking;
    public final Vec3 force = new Vec3();
    /** Where the wheel's hub is in the world. */
    public final Vec3 hubPosition = new Vec3();
    /** Velocity of the body at the wheel, set by the car. */
    public final Vec3 velocity = new Vec3();
    /** The rolling speed times the radius. */
    public int angularSpeed;
    public int radius;

    private final Car car;
    private final Vec3 offset;
    private final boolean rightSide;
    private final int travel, stiffness, damping, sideGrip, brakeShare;
    private final Mesh mesh;
    private final CarBody placement = new CarBody();
    private final Vec3 ground = new Vec3(), heading = new Vec3(), side = new Vec3(), tmp = new Vec3();
    private final Quaternion turn = new Quaternion();
    private boolean onGround;
    /**
     * compression is how far the road reaches into travel + radius below the hub; lastCompression
     * keeps the previous step's value for the damper.
     */
    private int compression, lastCompression;

    /**
     * offset is the hub in the car's frame; the six attributes are the radius, the suspension's
     * travel, its stiffness and damping, the side grip per unit of sliding speed and the share of
     * the car's brake force.
     */
    public Wheel(Vec3 offset, boolean driven, boolean steered, boolean hasClutch, boolean rightSide, Car car,
            int radius, int travel, int stiffness, int damping, int sideGrip, int brakeShare, Material model,
            Mesh2[] textures) {
        this.offset = offset;
        this.driven = driven;
        this.steered = steered;
        this.hasClutch = hasClutch;
        this.rightSide = rightSide;
        this.car = car;
        this.radius = radius;
        this.travel = travel;
        this.stiffness = stiffness;
        this.damping = damping;
        this.sideGrip = sideGrip;
        this.brakeShare = brakeShare;
        mesh = new Mesh(model, textures, false);
        // the car shares its drive torque among the driven wheels
        if (driven) {
            car.ratioScale += 65536;
        }
    }

    public void step() {
        Scene body = car.scene;
        // offset is rotated into the world, then moved by the body's position on the next line.
        VehicleBody.toWorld(body, offset, hubPosition);
        hubPosition.add(body.position);
        int height = Physics.groundBelow(hubPosition, radius, ground);
        lastCompression = compression;
        // Integer.MIN_VALUE from groundBelow means no road was found.
        onGround = height != Integer.MIN_VALUE && hubPosition.y - height < travel + radius;
        // Example: travel 0.2, radius 0.3 and the hub 0.4 above the road give compression 0.1, in
        // 16.16 units.
        compression = onGround ? travel + radius - (hubPosition.y - height) : 0;
        if (!onGround) {
            offRoadCount++;
        }
    }

    public void finish() {
        force.set(0, 0, 0);
        if (!onGround) {
            return;
        }
        // The spring term grows with compression; the damper term grows with its change since the
        // last step, scaled by 25.
        int load = (int) ((long) stiffness * compression >> 16)
                + (int) ((long) damping * (compression - lastCompression) * 25 >> 16);
        // A wheel moving away fast can make load negative; clamping keeps the road from pulling
        // the car down.
        if (load < 0) {
            load = 0;
        }
        // ground is used as the road's unit normal here and below.
        Vec3.scaleTo(load, ground, force);

        // the wheel's heading on the road: the car's forward (-z) turned by the steering
        int angle = steered ? steerAngle : 0;
        double a = angle / 65536.0;
        tmp.set((int) (-Math.sin(a) * 65536), 0, (int) (-Math.cos(a) * 65536));
        VehicleBody.toWorld(car.scene, tmp, heading);
        // Removing heading's component along ground and renormalizing keeps the heading in the
        // road plane on slopes.
        Vec3.scaleTo(Vec3.dot(heading, ground), ground, tmp);
        Vec3.subtract(heading, tmp, heading);
        heading.length();
        // side is perpendicular to both the heading and the road normal.
        Vec3.cross(heading, ground, side);

        int along = Vec3.dot(velocity, heading);
        angularSpeed = (int) ((long) along * radius >> 16);
        // Both tyre forces are capped by grip times load, so an unloaded wheel gives no drive and
        // no grip.
        int limit = (int) ((long) grip * load >> 16);

        int drive = torque;
        if (braking > 0) {
            int brake = (int) ((long) braking * brakeShare >> 16);
            // The brake opposes rolling at 4 times along, capped at the brake force, so it fades
            // as the wheel stops instead of pushing back; brake 1.0 with along 0.1 subtracts 0.4.
            drive -= Math.max(-brake, Math.min(brake, along * 4));
        }
        drive = Math.max(-limit, Math.min(limit, drive));
        // Side grip opposes the sliding speed across the heading, scaled by sideGrip.
        int across = -(int) ((long) Vec3.dot(velocity, side) * sideGrip >> 16);
        // Drive and side forces are each clamped on their own, not against a combined limit.
        across = Math.max(-limit, Math.min(limit, across));

        Vec3.scaleTo(drive, heading, tmp);
        force.add(tmp);
        Vec3.scaleTo(across, side, tmp);
        force.add(tmp);
    }

    public void render(Renderer renderer) {
        Quaternion.setTransform(steered ? (int) Math.toDegrees(steerAngle) : 0, 0, rightSide ? 11796480 : 0, turn);
        Quaternion.multiply(car.scene.rotation, turn, turn);
        Quaternion.toTransform(turn, hubPosition, placement);
        mesh.bind(placement);
        renderer.render(mesh);
    }
}
