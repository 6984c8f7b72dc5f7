/*
 * Loads a car description from a stream of named commands, then builds the body mesh, a physics
 * scene and the wheels from it. Each update derives wheel speed and engine rpm from the enabled
 * wheels, shifts gear, and turns the torque curve into drive torque. It then adds lift, drag and
 * rolling resistance to the scene, passes the driver inputs to each wheel, and applies each
 * wheel's force at its hub. The throttle, brake and steering methods change the inputs between
 * updates. The render methods draw the body at the scene frame, followed by every enabled wheel.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import z.playw.pureRally3d.Mid;

/**
 * Car body, drivetrain and wheels. Values are 16.16 fixed point unless noted.
 */
public final class Car {
	/**
	 * Scratch vectors shared by every Car instance; they hold only intermediate values within a
	 * single call.
	 */
	private static Vec3 tmpVec = new Vec3();
	private static Vec3 rotatedVec = new Vec3();
	public Scene scene;
	public Mesh carMesh;
	public Wheel[] wheels;
	/**
	 * Holds maxGears + 1 ratios: indices 0 to maxGears - 1 are forward gears, and index maxGears
	 * is used while reversing.
	 */
	private int[] gearRatios;
	private int diffRatio;
	private int transEff;
	private int maxRpm;
	private int thorqueMultiplier;
	public int mass;
	private int drag;
	private int resistance;
	private int aeroLift;
	private int cBraking;
	private Vec3 aeroForce = new Vec3();
	private int frontAreaConstant;
	public int maxSteerAngle;
	/**
	 * The steering step size read from the data; steerRate is 4.0 times this value, and decaySteer
	 * uses 1.83 times it.
	 */
	private int steerAngleIncr;
	public int steerRate;
	/**
	 * Runs from 0 to maxGears - 1 going forward; it equals maxGears in reverse.
	 */
	public int gear;
	public int steerAngle;
	public int throttle;
	public int clutchEngaged;
	/**
	 * The average angular speed of the enabled wheels, set by computeRpm and reused for the aero
	 * forces in update.
	 */
	public long wheelSpeed;
	/**
	 * The average wheel speed divided by the radius of wheel 0, then times 3.6; its sign tells
	 * forward from backward motion.
	 */
	public int gearSpeed;
	public int rpm = 0;
	public int maxGears;
	public int ratioScale = 0;
	private int driveTorque;
	private int braking;
	public int maxGrip = 0;
	public int finalDriveScaled;
	private int dragScale;
	private int stuckFrames;
	/**
	 * Indexed by rpm / 1000 and sized maxGears + 2, so maxRPM must stay below (maxGears + 2) *
	 * 1000 for updateGear to stay in range.
	 */
	private int[] torqueCurve;

	public Car(String path, Vec3[] boundingBox) {
		load(path, boundingBox);
		this.gear = 0;
		this.steerAngle = 0;
		this.driveTorque = 0;
		this.braking = 0;
	}

	/**
	 * Builds the scene with 2^48 / mass >> 16, which is 1/mass in 16.16; for example, a mass of
	 * 1000.0 gives 65, about 0.001. dragScale is frontAreaConstant * size.x * size.y * 4.0.
	 */
	private void init(Vec3 center, Vec3[] boundingBox) {
		BoundsBox box = new BoundsBox(boundingBox[0], boundingBox[1]);
		this.scene = new Scene(null, (int) (281474976710656L / this.mass >> 16), box.size, center);
		this.dragScale = (int) ((int) ((long) (int) ((long) this.frontAreaConstant * box.size.x >> 16) * box.size.y >> 16)
				* 262144L >> 16);
	}

	public final void render(Renderer renderer) {
		this.carMesh.bind(this.scene.frame);
		renderer.render(this.carMesh);

		for (int i = 0; i < this.wheels.length; ++i) {
			Wheel wheel = this.wheels[i];
			if (wheel.enabled) {
				wheel.render(renderer);
			}
		}

	}

	public final void updateAndRender(Renderer renderer) {
		this.carMesh.bind(this.scene.frame);
		renderer.render(this.carMesh);

		for (int i = 0; i < this.wheels.length; ++i) {
			Wheel wheel = this.wheels[i];
			if (wheel.enabled) {
				wheel.step();
				wheel.render(renderer);
			}
		}

	}

	public final void placeOn(CameraPose entry) {
		this.scene.update();
		// The scene is updated first so that vertex 1 is read after the update; 26214 is 0.4 in
		// 16.16.
		int y = (int) (entry.height * 65536.0) + this.scene.getVertex(1).getY() - 26214;
		// Each coordinate is divided by 128 with integer truncation, then scaled by 100.0. For
		// example, x 256 gives 200.0.
		this.scene.position.set((int) (((long) (entry.x / 128) << 16) * 6553600L >> 16), y,
				(int) (((long) (entry.y / 128) << 16) * 6553600L >> 16));
		// 11796480 is 180.0 in 16.16 and is added to the entry's rotation.
		Quaternion.setTransform(11796480 + entry.rotation, 0, 0, this.scene.rotation);
	}

	private int computeRpm() {
		this.wheelSpeed = 0;
		int count = 0;

		for (int i = 0; i < this.wheels.length; ++i) {
			if (this.wheels[i].enabled) {
				this.wheelSpeed += this.wheels[i].angularSpeed;
				// count grows by 1.0 per enabled wheel, so the division below gives a 16.16
				// average; for example, wheels at 2.0 and 4.0 average 3.0. With no enabled wheel,
				// count is 0 and the long division throws.
				count += 65536;
			}
		}

		long speed = (this.wheelSpeed << 32) / count;
		this.wheelSpeed = speed >> 16;
		speed = (this.wheelSpeed << 32) / this.wheels[0].radius;
		speed >>= 16;
		this.gearSpeed = (int) (235929L * speed >> 16);
		// The float division turns the 16.16 product into whole rpm, and Math.abs drops the
		// reverse sign.
		return Math.abs((int) ((float) ((speed * (long) this.gearRatios[this.gear] >> 16)
				* (long) this.finalDriveScaled >> 16) / 65536.0F));
	}

	private void updateGear() {
		boolean reverse = false;
		if (this.braking > 0 && this.gearSpeed <= 0) {
			// braking while stopped or rolling back engages reverse
			if (this.gearSpeed > -100 * 32768) {
				// Below 50.0 (-100 * 32768) of backward speed, the brake input becomes full
				// throttle in the reverse gear.
				this.throttleOn();
			}

			this.gear = this.maxGears;
			this.rpm = this.computeRpm();
			reverse = true;
			if (this.rpm > this.maxRpm - 3000) {
				this.rpm = this.maxRpm - 3000;
			}
		} else if (this.gearSpeed >= 0) {
			this.rpm = this.computeRpm();
			if (this.rpm < 3500) {
				if (this.gear > 0) {
					--this.gear;
					this.rpm = this.computeRpm();
				}
			} else if (this.rpm > this.maxRpm - 1500 && this.gear < this.maxGears - 1) {
				++this.gear;
				this.rpm = this.computeRpm();
			}
		} else {
			this.gear = 0;
			// Called for its side effects on wheelSpeed and gearSpeed; its rpm is replaced right
			// away.
			this.rpm = this.computeRpm();
			this.rpm = 1000;
		}

		if (this.rpm < 1000) {
			this.rpm = 1000;
		} else if (this.rpm > this.maxRpm) {
			this.rpm = this.maxRpm;
		}

		// For example, 4500 rpm reads torqueCurve[4].
		int rpmIndex = this.rpm / 1000;
		int curveTorque = this.torqueCurve[rpmIndex];
		// throttle is 0 or 1.0, so the curve torque passes through either whole or zeroed.
		int engineTorque = (int) ((long) this.throttle * (long) curveTorque >> 16);
		int wheelTorque = (int) ((((long) engineTorque * (long) this.gearRatios[this.gear] >> 16)
				* (long) this.diffRatio >> 16) * (long) this.transEff >> 16);
		// ratioScale starts at 0 and each driven wheel that load builds adds 1.0 to it, so a car
		// without a driven wheel makes this division throw.
		this.driveTorque = (int) (((long) (int) ((long) this.thorqueMultiplier * (long) wheelTorque >> 16) << 32)
				/ (int) ((long) this.wheels[0].radius * (long) this.ratioScale >> 16) >> 16);
		if (reverse) {
			this.driveTorque = -this.driveTorque;
		}

	}

	public final void update() {
		// After the finish, the car brakes while gearSpeed is positive and releases the brakes
		// once it stops.
		if (RaceGame.finished) {
			if (this.gearSpeed > 0) {
				this.brakeOn();
			} else {
				this.braking = 0;
			}
		}

		// updateGear must run first because the forces below use the wheelSpeed it refreshes.
		this.updateGear();
		// aerodynamic lift, air drag and rolling resistance
		Vec3.scaleTo((int) ((long) (int) (this.wheelSpeed * this.wheelSpeed >> 16) * this.dragScale >> 16),
				this.aeroForce, tmpVec);
		this.scene.addForce(tmpVec);
		// Drag scales the velocity by -drag * dragScale * wheelSpeed, so its size grows with the
		// square of speed; resistance below is linear in velocity.
		Vec3.scaleTo((int) ((int) ((long) -this.drag * this.dragScale >> 16) * this.wheelSpeed >> 16), this.scene.velocity,
				tmpVec);
		this.scene.addForce(tmpVec);
		Vec3.scaleTo(-this.resistance, this.scene.velocity, tmpVec);
		this.scene.addForce(tmpVec);
		CameraPose pose = (CameraPose) RaceGame.raceEntries.elementAt(RaceGame.currentEntry);
		int gripFactor;
		switch (pose.surface) {
		case 'A':
			// The surface of the current race entry scales grip: 'A' by about 0.83, 'F' by 0.63,
			// and any other value by 0.43. For example, maxGrip 2.0 on 'F' gives about 1.26.
			gripFactor = 54394;
			break;
		case 'F':
			gripFactor = 41287;
			break;
		default:
			gripFactor = 28180;
		}

		int grip = (int) ((long) this.maxGrip * gripFactor >> 16);
		// Wheels raise offRoadCount while stepping, so it must be zeroed before the loop for the
		// stuck test below.
		Wheel.offRoadCount = 0;
		int activeWheels = this.wheels.length;

		for (int i = 0; i < this.wheels.length; ++i) {
			Wheel wheel = this.wheels[i];
			if (!wheel.enabled) {
				--activeWheels;
			} else {
				wheel.grip = grip;
				if (wheel.driven) {
					wheel.torque = this.driveTorque;
				}

				if (wheel.steered) {
					wheel.steerAngle = this.steerAngle;
				}

				if (wheel.hasClutch) {
					wheel.clutch = this.clutchEngaged;
				}

				wheel.braking = this.braking;
				// Inputs are set before step; the hub velocity is built afterwards from the body's
				// spin in world space crossed with the hub offset, plus the body velocity, and
				// finish runs before the force is applied.
				wheel.step();
				Vec3.subtract(wheel.hubPosition, this.scene.position, tmpVec);
				VehicleBody.toWorld(this.scene, this.scene.spin, rotatedVec);
				Vec3.cross(rotatedVec, tmpVec, wheel.velocity);
				wheel.velocity.add(this.scene.velocity);
				wheel.finish();
				this.scene.applyForce(wheel.force, wheel.hubPosition);
			}
		}

		// all active wheels counted for more than 75 frames
		if (Wheel.offRoadCount == activeWheels) {
			++this.stuckFrames;
			// The 76th update in a row with every active wheel counted calls onCarStuck and skips
			// the reset.
			if (this.stuckFrames > 75) {
				Mid.game.onCarStuck();
				return;
			}
		} else {
			this.stuckFrames = 0;
		}

	}

	/**
	 * Throttle and brake clear each other, and both clear clutchEngaged.
	 */
	public final void throttleOn() {
		this.braking = 0;
		this.clutchEngaged = 0;
		this.throttle = 65536;
	}

	public final void brakeOn() {
		this.throttle = 0;
		this.clutchEngaged = 0;
		this.braking = this.cBraking;
	}

	public final void decaySteer() {
		int step;
		if (this.steerAngle < 0) {
			// The angle moves toward zero by 1.83 * steerAngleIncr and stops at zero instead of
			// crossing it.
			step = (int) (119930L * this.steerAngleIncr >> 16);
			this.steerAngle += step;
			if (this.steerAngle > 0) {
				this.steerAngle = 0;
			}
		} else if (this.steerAngle > 0) {
			step = (int) (119930L * this.steerAngleIncr >> 16);
			this.steerAngle -= step;
			if (this.steerAngle < 0) {
				this.steerAngle = 0;
			}
		}

	}

	public final void steerLeft() {
		int delta = 0;
		int maxAngle;
		int rate;
		long minAngle;
		if (this.gear >= this.maxGears) {
			// In the reverse gear, the limit and the rate are tripled (196608 is 3.0).
			maxAngle = (int) (this.maxSteerAngle * 196608L >> 16);
			rate = (int) (this.steerRate * 196608L >> 16);
			minAngle = -maxAngle;
			delta = Clamp.clamp(rate, 0, minAngle, maxAngle, this.steerAngle);
		} else if (this.braking > 0 && this.gearSpeed <= 0) {
			// When braking at a standstill or above 15.0 of backward speed, steering snaps to
			// center; faster backward motion leaves the angle unchanged.
			if (this.gearSpeed > -15 * 65536) {
				this.steerAngle = 0;
			}
		} else {
			rate = this.steerRate;
			minAngle = -this.maxSteerAngle;
			maxAngle = this.maxSteerAngle;
			delta = Clamp.clamp(rate, 0, minAngle, maxAngle, this.steerAngle);
		}

		// steerLeft adds the clamped delta while steerRight subtracts it, with the Clamp bounds
		// given in swapped order.
		this.steerAngle += delta;
	}

	public final void steerRight() {
		int delta = 0;
		int maxAngle;
		int rate;
		long minAngle;
		if (this.gear >= this.maxGears) {
			maxAngle = (int) (this.maxSteerAngle * 196608L >> 16);
			rate = (int) (this.steerRate * 196608L >> 16);
			minAngle = -maxAngle;
			delta = Clamp.clamp(0, rate, minAngle, maxAngle, this.steerAngle);
		} else if (this.braking > 0 && this.gearSpeed <= 0) {
			if (this.gearSpeed > -15 * 65536) {
				this.steerAngle = 0;
			}
		} else {
			rate = this.steerRate;
			minAngle = -this.maxSteerAngle;
			maxAngle = this.maxSteerAngle;
			delta = Clamp.clamp(0, rate, minAngle, maxAngle, this.steerAngle);
		}

		this.steerAngle -= delta;
	}

	/**
	 * Returns false on any exception, including missing data or a command met before the values it
	 * needs; the constructor ignores the result.
	 */
	private boolean load(String path, Vec3[] boundingBoxOut) {
		try {
			Vec3 center = null;
			Mesh2[] textures = null;
			Material bodyModel = null;
			Material wheelModel = null;
			Vector wheelBuilds = new Vector();
			Vector wheelAttributeBuilds = new Vector();
			Vector wheelLocalPositions = new Vector();
			byte[] data = AssetStore.getInstance().loadBytes(path);

			for (ByteArrayInputStream dataStream = new ByteArrayInputStream(data); dataStream.available() > 0;) {
				// Each command name is followed by its own values. A name not matched here reads
				// no values, so anything after it is read as the next command.
				String command;
				if ((command = DataReader.readString(dataStream)).equalsIgnoreCase("model")) {
					command = DataReader.readString(dataStream);
					bodyModel = new Material(AssetStore.getInstance().loadBytes(Mesh.modelPath(command)));
				} else if (command.equalsIgnoreCase("texture")) {
					command = DataReader.readString(dataStream);
					Image bodyTexture = AssetStore.getImage(Mesh.texturePath(command));
					textures = new Mesh2[1];
					textures[0] = new Mesh2(bodyTexture);
				} else if (command.equalsIgnoreCase("maxSteerAngle")) {
					this.maxSteerAngle = DataReader.readFixed(dataStream);
				} else if (command.equalsIgnoreCase("steerAngleIncr")) {
					this.steerAngleIncr = DataReader.readFixed(dataStream);
					this.steerRate = (int) (262144L * this.steerAngleIncr >> 16);
				} else if (command.equalsIgnoreCase("frontAreaConstant")) {
					this.frontAreaConstant = DataReader.readFixed(dataStream);
				} else if (command.equalsIgnoreCase("maxGears")) {
					this.maxGears = DataReader.readInt(dataStream);
					// maxGears must come before gearRatios and torqueCurve, which fill these
					// arrays.
					this.gearRatios = new int[this.maxGears + 1];
					this.torqueCurve = new int[this.maxGears + 2];
				} else {
					int index;
					String value;
					if (command.equalsIgnoreCase("gearRatios")) {
						for (index = 0; index < this.maxGears + 1; ++index) {
							value = DataReader.readString(dataStream);
							// Ratios are decimal strings scaled to 16.16; for example, "3.5"
							// becomes 229376.
							this.gearRatios[index] = (int) (Float.valueOf(value) * 65536.0F);
						}
					} else if (command.equalsIgnoreCase("diffRatio")) {
						this.diffRatio = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("transEff")) {
						this.transEff = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("torqueCurve")) {
						for (index = 0; index < this.maxGears + 2; ++index) {
							value = DataReader.readString(dataStream);
							this.torqueCurve[index] = (int) (Float.valueOf(value) * 65536.0F);
						}
					} else if (command.equalsIgnoreCase("maxRPM")) {
						this.maxRpm = DataReader.readInt(dataStream);
					} else if (command.equalsIgnoreCase("thorqueMultiplier")) {
						this.thorqueMultiplier = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("massCenter")) {
						center = DataReader.readVector(dataStream, 3);
					} else if (command.equalsIgnoreCase("mass")) {
						this.mass = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("drag")) {
						this.drag = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("resistance")) {
						this.resistance = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("aerodinamicLiftCoef")) {
						// Lift is the coefficient times drag, so the drag command must come before
						// this one.
						this.aeroLift = (int) ((long) DataReader.readFixed(dataStream) * (long) this.drag >> 16);
						this.aeroForce.set(0, -this.aeroLift, 0);
					} else if (command.equalsIgnoreCase("cBraking")) {
						this.cBraking = DataReader.readFixed(dataStream);
					} else if (command.equalsIgnoreCase("wheelModel")) {
						command = DataReader.readString(dataStream);
						wheelModel = new Material(AssetStore.getInstance().loadBytes(Mesh.modelPath(command)));
					} else if (command.equalsIgnoreCase("wheelsLocalPos")) {
						Vec3 localPos = DataReader.readVector(dataStream, 3);
						wheelLocalPositions.addElement(localPos);
					} else if (command.equalsIgnoreCase("wheelAtribute")) {
						boolean[] flags = {DataReader.readBool(dataStream), DataReader.readBool(dataStream),
								DataReader.readBool(dataStream)};
						wheelBuilds.addElement(flags);
						// The six 16.16 attributes are passed to the Wheel constructor in this
						// order.
						int[] attributes = new int[6];
						attributes[0] = DataReader.readFixed(dataStream);
						attributes[1] = DataReader.readFixed(dataStream);
						attributes[2] = DataReader.readFixed(dataStream);
						attributes[3] = DataReader.readFixed(dataStream);
						attributes[4] = DataReader.readFixed(dataStream);
						attributes[5] = DataReader.readFixed(dataStream);
						wheelAttributeBuilds.addElement(attributes);
					} else if (command.equalsIgnoreCase("maxGrip")) {
						this.maxGrip = DataReader.readFixed(dataStream);
					}
				}
			}

			this.carMesh = new Mesh(bodyModel, textures, false);
			this.wheels = new Wheel[wheelLocalPositions.size()];

			// each wheel pair shares one attribute entry
			for (int i = 0; i < wheelLocalPositions.size(); ++i) {
				// Wheels 0 and 1 share attribute entry 0, wheels 2 and 3 share entry 1, and so on.
				// Odd indices pass true as the side flag.
				boolean[] flags = (boolean[]) wheelBuilds.elementAt(i >> 1);
				int[] attributes = (int[]) wheelAttributeBuilds.elementAt(i >> 1);
				// init runs before each Wheel is constructed, so scene is already set when the
				// Wheel receives this.
				this.init(center, boundingBoxOut);
				this.wheels[i] = new Wheel((Vec3) wheelLocalPositions.elementAt(i), flags[0], flags[1], flags[2],
						i % 2 == 1, this, attributes[0], attributes[1], attributes[2], attributes[3], attributes[4],
						attributes[5], wheelModel, textures);
			}

			int finalDrive = (int) (327680L * this.diffRatio >> 16);
			finalDrive = (int) ((long) finalDrive * 3932160L >> 16);
			// diffRatio * 5.0 * 60.0, divided by about 6.283 (411774); for example, a diffRatio of
			// 3.0 gives about 143.2.
			this.finalDriveScaled = (int) (((long) finalDrive << 32) / 411774L >> 16);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
