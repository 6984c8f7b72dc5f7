/*
 * Runs one race, from loading the track to drawing the HUD and keeping the score tables. The
 * constructor builds the camera, renderer, car and physics, and setRaceData must run next: it
 * loads one mesh per distinct piece name, fills three sliding slots with the first three race
 * entries and places the start barrier. Each update advances the clock, reads the input bitmask,
 * works out which grid cell the car is in, streams pieces forward or back, steps physics and moves
 * the camera. render draws the pieces, car and HUD, and turns the finish event into a recorded
 * time. Static tables keep lap times, rank order and points across races, and saveScores and
 * loadScores carry the ranking through a data stream.
 */
package app.text;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {

    /**
     * Starts 3.0 units behind the origin in 16.16 fixed point (-3 << 16 = -196608).
     */
    public Vec3 cameraPos = new Vec3(0, 0, -3 << 16);
    /**
     * checkLapProgress sets this to 1 on every call, and to 0 only while the car is on piece 0's
     * cell before any forward shift.
     */
    public static int startFlag;
    /**
     * Number of race entries taken into the slots so far, so placedCount - 3 is the entry index in
     * slot 0. After assignEntries it is 3, and each shiftGrid adds its delta.
     */
    public int placedCount;
    /**
     * Held-key bitmask read by handleInput: 2 steers right, 4 brakes, 8 steers left, 16 changes
     * the view.
     */
    public static int inputFlags;
    /** Pending race event: 6 = finish reached, 99 = none */
    public int pendingEvent = 99;
    public Vec3 cameraDir = new Vec3(0, 0, 1 << 16);
    public Vec3 cameraUp = new Vec3(0, 1 << 16, 0);
    /**
     * World transforms of the three slot pieces, built by placePiece and moved along by shiftGrid.
     */
    public static CarBody[] piecePlacements;
    /**
     * Ring of the last ten car velocities, written at historyIndex and summed by followCar.
     */
    public Vec3[] trail;
    private static final CarBody scratchBody = new CarBody();
    private static final Vec3 scratchVec = new Vec3();
    private static final Vec3 scratchDir = new Vec3();
    /**
     * Filled by CarBody.setMatrix, then read for its translation to centre a piece's bounds box.
     */
    private static final int[] scratchMatrix =
            new int[16];
    public Camera camera;
    public Renderer renderer;
    /**
     * Ring of the last ten gearSpeed values. followCar averages them to push the chase camera back
     * at speed.
     */
    public int[] speedSamples;
    public int historyIndex = 0;
    public Car car;
    public Scene startBarrier;
    public Mesh[] sceneNodes;
    /**
     * Per slot: [0] holds the walkable list and [1] the non-walkable list that ObjLoader parsed
     * from the piece model.
     */
    public static Vector[][] sectorLists;
    public BoundsBox[] boundsBoxes;
    public CameraPose[] trackEntries;
    /**
     * Per slot: cell x, cell z (from entry.y) and height in 16.16.
     */
    public int[][] gridPositions;
    /**
     * Per slot, the first CameraPose in that entry's group, or null when the group is empty. The
     * middle slot's value is tested for the finish.
     */
    public CameraPose[] nearbyEntries;
    /**
     * 0, 1 and 2 select fog settings and camera mode. 2 is the on-board view.
     */
    private int cameraView = 1;
    public static Vector raceEntries;
    /**
     * Indexed like raceEntries, so group i belongs to entry i.
     */
    private Vector entryGroups;
    /**
     * Set by render once the finish event is pending. It stops the clock and forward streaming,
     * and switches followCar to its drifting finish shot.
     */
    public static boolean finished;
    private boolean needsReset = false;
    /**
     * entryNames, entryNodes, entryBounds, entryWalkables and entryNonwalkables are parallel:
     * index k in each belongs to the k-th distinct piece name.
     */
    public Vector entryNames;
    public Vector entryNodes;
    public Vector entryBounds;
    public Vector entryWalkables;
    public Vector entryNonwalkables;
    public Image tachometerImage;
    public Image needleBaseImage;
    public Physics physics;
    /**
     * Race clock in milliseconds, advanced by 40 on each update while racing.
     */
    public static int elapsedMillis;
    /** The index in raceEntries of the piece under the car. */
    public static int currentEntry;
    /**
     * Indexed by GameCanvas.carIndex together with carBounds, so both must have an element for
     * each selectable car.
     */
    private static final String[] carFiles = {
        "car01.car", "car02.car", "car03.car", "car04.car"
    };
    /**
     * Symmetric min and max corners of each car's box in 16.16, ordered as in carFiles.
     */
    private static final Vec3[][] carBounds = {{new Vec3(-63973, -41039, -153295), new Vec3(63973, 41039, 153295)}, {new Vec3(-68910, -42599, -159120), new Vec3(68910, 42599, 159120)}, {new Vec3(-56760, -39832, -126467), new Vec3(56760, 39832, 126467)}, {new Vec3(-62100, -39518, -143394), new Vec3(62100, 39518, 143394)}};
    public boolean viewChangePending = false;
    /**
     * True when shiftGrid found no entry left to load. It blocks further forward shifts until a
     * shift does load one.
     */
    private boolean noEntry = false;
    /**
     * GameCanvas.elapsedTime value until which warning string 91 blinks.
     */
    public long messageUntil = 0;
    private int minutes = 0;
    private int seconds = 0;
    private int tenths = 0;
    /**
     * Index 0 is the player. The indexes match the lapTimes columns and the points slots.
     */
    private static final String[] playerNames = {"PLAYER", "R.POLSON", "J.ROBERTS", "Z.ZHAN", "S.LAMB", "D.MACKAN", "P.SCOTT", "J.GARC\ufffd?A"};
    /**
     * Permutation of player indexes. recordTime sorts it by time and getPointRankings sorts it by
     * points, and whichever ran last decides the order.
     */
    private static int[] rankOrder;
    public static int[] points;
    /**
     * Per track, eight times in milliseconds. Column 0 is overwritten with the player's time, and
     * columns 1 to 7 are fixed rival times, e.g. 87200 shows as 01:27:02.
     */
    private static int[][] lapTimes;
    /**
     * Points given for ranks 1 to 8.
     */
    private static int[] pointTable;
    static {
        initTables();
    }

    /**
     * Restores the default ranking, zero points and the stock lap times. loadScores calls it when
     * a read fails.
     */
    public static void initTables() {
        rankOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        points = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapTimes = new int[][]{
            {0,
            87200,
            87900,
            88400,
            89900,
            90040,
            91500,
            92010},
            {0,
            110160,
            111430,
            112090,
            112400,
            113130,
            114550,
            117040},
            {0,
            124120,
            124350,
            125470,
            125770,
            126030,
            129010,
            132030},
            {0,
            110000,
            111260,
            111350,
            112630,
            112010,
            113360,
            113530},
            {0,
            105105,
            106200,
            109033,
            112023,
            118505,
            122106,
            132022},
            {0,
            107000,
            117130,
            124240,
            127340,
            133580,
            147800,
            157940},
        };
        pointTable = new int[]{
            10,8,6,5,4,3,2,1};
    }

    /**
     * The screen size is 240 by 320 for both camera and renderer. The slot arrays are sized for
     * exactly three loaded pieces.
     */
    public RaceGame() {
        speedSamples = new int[10];
        trail = new Vec3[10];
        for (int i = 0; i < trail.length; i++) {
            trail[i] = new Vec3();
        }
        // The camera must exist before applyCameraView, which sets its fog.
        camera = new Camera(240, 320);
        applyCameraView();
        camera.lookAt(cameraPos, cameraDir, cameraUp);
        renderer = new Renderer(240, 320);
        initCarAndPhysics();
        sceneNodes = new Mesh[3];
        // piecePlacements and sectorLists are static, so building another RaceGame replaces the ones
        // in use.
        piecePlacements = new CarBody[3];
        for (int i = 0; i < piecePlacements.length; i++) {
            piecePlacements[i] = new CarBody();
        }
        boundsBoxes = new BoundsBox[3];
        for (int i = 0; i < boundsBoxes.length; i++) {
            boundsBoxes[i] = new BoundsBox();
        }
        sectorLists = new Vector[3][2];
        trackEntries = new CameraPose[3];
        gridPositions = new int[3][3];
        placedCount = 0;
        nearbyEntries = new CameraPose[3];
        AssetStore.getInstance().getImage("Finish.png");
        elapsedMillis = 0;
        finished = false;
    }

    /**
     * GameCanvas.carIndex picks both the model file and its bounds. The car's scene is added to
     * the shared Physics set.
     */
    private void initCarAndPhysics() {
        car = new Car(carFiles[GameCanvas.carIndex], carBounds[GameCanvas.carIndex]);
        physics = new Physics();
        Physics.add(car.scene);
    }

    /**
     * Puts the slot's piece at cell × 100.0 on x and z, with y at 0. For cell (2, 5) that is x =
     * 13107200 and z = 32768000. The yaw is the negated 16.16 rotation.
     */
    private void placePiece(int slot) {
        scratchBody.reset();
        scratchBody.setPosition(
                gridPositions[slot][0] * 6553600,
                0,
                gridPositions[slot][1] * 6553600);
        scratchBody.setYaw(-trackEntries[slot].rotation);
        piecePlacements[slot].copyFrom(scratchBody);
    }

    /**
     * Fills slots 0 to 2 from race entries 0 to 2, so raceEntries and entryGroups need at least
     * three elements. Each name is matched case-insensitively against the loaded assets.
     */
    private void assignEntries() {
        Mesh node = null;
        for (int i = 0; i < 3; i++) {
            CameraPose entry = (CameraPose) raceEntries.elementAt(i);
            String name = entry.name;
            for (int idx = 0; idx < entryNames.size(); idx++) {
                if (((String) entryNames.elementAt(idx)).equalsIgnoreCase(name)) {
                    node = (Mesh) entryNodes.elementAt(idx);
                    sectorLists[i][0] = (Vector) entryWalkables.elementAt(idx);
                    sectorLists[i][1] = (Vector) entryNonwalkables.elementAt(idx);
                    BoundsBox bb = (BoundsBox) entryBounds.elementAt(idx);
                    boundsBoxes[i].setBounds(bb.min, bb.max);
                    break;
                }
            }
            trackEntries[i] = entry;
            sceneNodes[i] = node;
            // Entry coordinates divide by 128 into grid cells. The third value is the height in
            // 16.16, so 1.5 becomes 98304.
            gridPositions[i][0] = entry.x / 128;
            gridPositions[i][1] = entry.y / 128;
            gridPositions[i][2] = (int) (entry.height * 65536.0);
            placePiece(i);
            // The bounds box is moved to the placed piece's translation, so the frustum test in
            // drawEntries checks the piece where it actually sits.
            piecePlacements[i].setMatrix(scratchMatrix);
            CarBody.extractTranslation(scratchMatrix, scratchVec);
            boundsBoxes[i].setCenter(scratchVec);
            placedCount++;
        }
        for (int i = 0; i < 3; i++) {
            Vector grp = (Vector) entryGroups.elementAt(i);
            nearbyEntries[i] = grp.isEmpty() ? null : (CameraPose) grp.elementAt(0);
        }
    }

    // Slides the three loaded track pieces one slot forward (delta 1) or back (delta -1)
    private void shiftGrid(int delta) {
        // Moving forward, slot 0 takes slot 1 and slot 1 takes slot 2, then slot 2 is reloaded.
        // Moving back, the copies run from 2 down and slot 0 is reloaded. vecBase is the entry to
        // load: placedCount going forward, or placedCount - 4 (the entry before slot 0's) going
        // back.
        int start = 0;
        int end = 2;
        int vecBase = placedCount;
        if (delta < 0) {
            start = 2;
            end = 0;
            vecBase -= 4;
        }
        for (int j = start; j != end; j += delta) {
            int src = j + delta;
            trackEntries[j] = trackEntries[src];
            sceneNodes[j] = sceneNodes[src];
            sectorLists[j][0] = sectorLists[src][0];
            sectorLists[j][1] = sectorLists[src][1];
            BoundsBox srcBox = boundsBoxes[src];
            boundsBoxes[j].setBounds(srcBox.min, srcBox.max);
            gridPositions[j][0] = gridPositions[src][0];
            gridPositions[j][1] = gridPositions[src][1];
            gridPositions[j][2] = gridPositions[src][2];
            nearbyEntries[j] = nearbyEntries[src];
            piecePlacements[j].copyFrom(piecePlacements[src]);
        }
        noEntry = false;
        // A forward shift needs an unloaded entry left. A backward shift needs slot 0 to be past
        // entry 0.
        if (delta > 0 && raceEntries.size() > placedCount || delta < 0 && placedCount > 3) {
            CameraPose entry = (CameraPose) raceEntries.elementAt(vecBase);
            String entryName = entry.name;
            Mesh node = null;
            for (int i = 0; i < entryNames.size(); i++) {
                if (((String) entryNames.elementAt(i)).equalsIgnoreCase(entryName)) {
                    node = (Mesh) entryNodes.elementAt(i);
                    sectorLists[end][0] = (Vector) entryWalkables.elementAt(i);
                    sectorLists[end][1] = (Vector) entryNonwalkables.elementAt(i);
                    BoundsBox bb = (BoundsBox) entryBounds.elementAt(i);
                    boundsBoxes[end].setBounds(bb.min, bb.max);
                    break;
                }
            }
            trackEntries[end] = entry;
            sceneNodes[end] = node;
            gridPositions[end][0] = entry.x / 128;
            gridPositions[end][1] = entry.y / 128;
            gridPositions[end][2] = (int) (entry.height * 65536.0);
            placePiece(end);
            piecePlacements[end].setMatrix(scratchMatrix);
            CarBody.extractTranslation(scratchMatrix, scratchVec);
            boundsBoxes[end].setCenter(scratchVec);
            Vector grp = (Vector) entryGroups.elementAt(vecBase);
            nearbyEntries[end] = grp.isEmpty() ? null : (CameraPose) grp.elementAt(0);
            placedCount += delta;
        } else {
            // The end slot keeps a copy of its neighbour's data. noEntry stops checkLapProgress
            // from shifting forward into it again.
            nearbyEntries[end] = null;
            noEntry = true;
        }
        // The finish is detected when the middle slot's nearby entry is named Finish. Resetting
        // elapsedTime starts the 4000 ms wait that render counts before recording.
        CameraPose ahead = nearbyEntries[1];
        if (ahead != null && ahead.name.equalsIgnoreCase("Finish")) {
            pendingEvent = 6;
            GameCanvas.elapsedTime = 0;
        }
    }

    /**
     * Drops the static track references so collectGarbage can reclaim them. A new RaceGame and
     * setRaceData are needed before racing again.
     */
    public static void clearRace() {
        sectorLists = null;
        raceEntries = null;
        piecePlacements = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Rotations are converted to 16.16 in place, so passing the same RaceData twice would shift
     * them again. The car is put on the first entry before the pieces are loaded.
     */
    public final void setRaceData(RaceData data) {
        raceEntries = data.entries;
        entryGroups = data.groups;
        for (int i = 0; i < raceEntries.size(); i++) {
            ((CameraPose) raceEntries.elementAt(i)).rotation <<= 16;
        }
        for (int i = 0; i < entryGroups.size(); i++) {
            Vector grp = (Vector) entryGroups.elementAt(i);
            for (int j = 0; j < grp.size(); j++) {
                ((CameraPose) grp.elementAt(j)).rotation <<= 16;
            }
        }
        CameraPose first = (CameraPose) raceEntries.elementAt(0);
        car.placeOn(first);
        // Assets must load first, because assignEntries looks each entry name up in entryNames.
        // createStartBarrier then reads the grid cells that assignEntries filled.
        loadTrackAssets();
        assignEntries();
        createStartBarrier();
    }

    /**
     * The start barrier sits one cell behind piece 0, away from piece 1. Its height comes from piece
     * 0's 16.16 height value.
     */
    private void createStartBarrier() {
        // A cube with half-size 53.0 in 16.16 (53 × 65536).
        int radius = 3473408;
        Vec3 bbSize = new Vec3(radius, radius, radius);
        Vec3 offset = new Vec3();
        scratchVec.set(gridPositions[0][0] * 6553600, gridPositions[0][2], gridPositions[0][1] * 6553600);
        // The barrier is offset one cell (100.0) in the direction opposite to where piece 1 lies
        // from piece 0.
        if (gridPositions[1][0] > gridPositions[0][0]) {
            scratchDir.set(-6553600, 0, 0);
        } else if (gridPositions[1][0] < gridPositions[0][0]) {
            scratchDir.set(6553600, 0, 0);
        } else if (gridPositions[1][1] > gridPositions[0][1]) {
            scratchDir.set(0, 0, -6553600);
        } else if (gridPositions[1][1] < gridPositions[0][1]) {
            scratchDir.set(0, 0, 6553600);
        }
        scratchVec.add(scratchDir);
        startBarrier = new Scene(new Quaternion(), 0, bbSize, offset);
        scratchBody.reset();
        scratchBody.setPosition(scratchVec);
        startBarrier.setTransform(scratchBody);
        Physics.add(startBarrier);
    }

    private void addSkybox(Image skyImg) {
        Mesh2 tex = new Mesh2(skyImg);
        Material mat = new Material(AssetStore.getInstance().loadBytes(Mesh.modelPath("skybox")));
        Mesh2[] texList = {tex};
        Mesh skyNode = new Mesh(mat, texList, false);
        renderer.submitSky(skyNode);
    }

    /**
     * The first entry's surface letter picks the environment for the whole track: 'F' forest, 'A'
     * asphalt, anything else snow. Each distinct name gets one mesh on the shared terrain texture,
     * plus parsed collision lists and a fixed box of about 50.1 × 63 × 50.1 half-extents.
     */
    private void loadTrackAssets() {
        entryWalkables = new Vector();
        entryNonwalkables = new Vector();
        entryNames = new Vector();
        entryNodes = new Vector();
        entryBounds = new Vector();
        CameraPose firstEntry = (CameraPose) raceEntries.elementAt(0);
        tachometerImage = AssetStore.getInstance().getImage("Tacometro.png");
        needleBaseImage = AssetStore.getInstance().getImage("BaseAguja.png");
        Image skyImg = null;
        String terrainName = null;
        if (firstEntry.surface == 'F') {
            terrainName = "ForestEnviroment";
            skyImg = AssetStore.getInstance().getImage("ForestSky.png");
            renderer.setBackground(5127473);
        } else if (firstEntry.surface == 'A') {
            terrainName = "AsphaltEnviroment";
            skyImg = AssetStore.getInstance().getImage("AsphaltSky.png");
            renderer.setBackground(6388261);
        } else {
            terrainName = "SnowEnviroment";
            skyImg = AssetStore.getInstance().getImage("SnowSky.png");
            renderer.setBackground(14343655);
        }
        addSkybox(skyImg);
        Image terrainImg = AssetStore.getInstance().getImage(Mesh.texturePath(terrainName));
        Mesh2[] terrainTex = {new Mesh2(terrainImg)};
        int count = raceEntries.size();
        int foundIdx;
        for (int i = 0; i < count; i++) {
            CameraPose current = (CameraPose) raceEntries.elementAt(i);
            // foundIdx acts as a flag (1 = name already loaded), so repeated pieces share one set
            // of assets.
            foundIdx = 0;
            for (int j = 0; j < entryNames.size(); j++) {
                if (((String) entryNames.elementAt(j)).equalsIgnoreCase(current.name)) {
                    foundIdx = 1;
                }
            }
            if (foundIdx == 0) {
                String modelName = current.name;
                entryNames.addElement(modelName);
                Material mat = new Material(AssetStore.getInstance().loadBytes(Mesh.modelPath(current.name.toLowerCase())));
                Mesh meshNode = new Mesh(mat, terrainTex, true);
                entryNodes.addElement(meshNode);
                Vector walkables = new Vector();
                Vector nonwalkables = new Vector();
                ObjLoader.parseModel(modelName.toLowerCase() + ".obj", walkables, nonwalkables);
                entryWalkables.addElement(walkables);
                entryNonwalkables.addElement(nonwalkables);
                BoundsBox bb = new BoundsBox(-3283508, -4128768, -3283508, 3283508, 4128768, 3283508);
                entryBounds.addElement(bb);
            }
        }
    }

    /**
     * Throttle is applied automatically once the countdown index passes 3. Only bits 2, 4, 8 and
     * 16 of the scanned range have actions.
     */
    private void handleInput() {
        if (GameCanvas.countdownIndex > 3) {
            car.throttleOn();
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((inputFlags & bit) != 0) {
                switch (bit) {
                    case 2:
                        car.steerRight();
                        break;
                    case 4:
                        car.brakeOn();
                        break;
                    case 8:
                        car.steerLeft();
                        break;
                    case 16:
                        viewChangePending = true;
                        break;
                }
            }
        }
        // Steering relaxes only when neither steer bit is held.
        if ((inputFlags & 2 | inputFlags & 8) == 0) {
            car.decaySteer();
        }
        // The view advances once per press, on release of bit 16, cycling 1 → 2 → 0 → 1.
        if ((inputFlags & 16) == 0 && viewChangePending) {
            viewChangePending = false;
            cameraView = (cameraView + 1) % 3;
            applyCameraView();
        }
    }

    /**
     * Clears startFlag and the barrier state on every call, so they stay off only while the car
     * sits on the first piece.
     */
    private void checkLapProgress() {
        startFlag = 1;
        startBarrier.state = 0;
        // grid cell under the car (cells are 100 units in 16.16 fixed point)
        int curX = (car.scene.position.x + 3276800) / 6553600;
        int curY = (car.scene.position.z + 3276800) / 6553600;
        for (int i = 0; i < 3; i++) {
            if (curX == gridPositions[i][0] && curY == gridPositions[i][1]) {
                // Maps the slot under the car to its race entry. With placedCount 5 and the car in
                // slot 1 this gives 3.
                currentEntry = placedCount - 3 + i;
            }
        }
        // Reaching the farthest slot streams one piece forward. The return skips the backward
        // check in the same frame.
        if (curX == gridPositions[2][0] && curY == gridPositions[2][1] && !finished && !noEntry) {
            messageUntil = 0;
            shiftGrid(1);
            return;
        }
        // Entering the nearest piece's cell streams back one piece, and warns unless reverse is
        // engaged. On the very first piece, startFlag and the start barrier's state are switched
        // instead.
        if (curX == gridPositions[0][0] && curY == gridPositions[0][1]) {
            if (placedCount > 3) {
                shiftGrid(-1);
                if (car.gear != car.maxGears) {
                    // gear == maxGears is reverse (render shows "R"). The warning runs for 3000
                    // ms.
                    messageUntil = GameCanvas.elapsedTime + 3000;
                }
            } else {
                startFlag = 0;
                startBarrier.state = 1;
            }
        }
    }

    /**
     * Draw order is renderer scene, car, track pieces, then the 2D HUD on top. Before the race
     * starts, or in a menu, the car is updated as well as drawn.
     */
    public final void render(Graphics gfx) {
        renderer.camera = camera;
        if (needsReset) {
            renderer.clear();
            needsReset = false;
        }
        renderer.drawTo(gfx);
        if (GameCanvas.menuMode != 0 || GameCanvas.countdownIndex <= 3) {
            car.updateAndRender(renderer);
        } else {
            car.render(renderer);
        }
        drawEntries();
        renderer.clear();
        gfx.drawImage(tachometerImage, 240 - tachometerImage.getWidth(), 320 - tachometerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The needle turns 0.01125° per rpm. At rpm 8000 the angle is 90°, so needleX = 0, needleY
        // = 50 and the tip is at (240, 270).
        float angle = (float) Math.toRadians(0.01125F * car.rpm);
        int needleX = (int) (50.0 * Math.cos(angle));
        int needleY = (int) (50.0 * Math.sin(angle));
        gfx.setColor(204, 0, 0);
        gfx.fillTriangle(240, 315, 240, 320, 240 - needleX, 320 - needleY);
        gfx.setColor(136, 0, 0);
        gfx.fillTriangle(240, 320, 235, 320, 240 - needleX, 320 - needleY);
        // Shows the whole part of |gearSpeed| in 16.16.
        GameCanvas.fontSpeed.drawTextLine(gfx, "" + (int) (Math.abs(car.gearSpeed) / 65536.0F),
                172, 315, Graphics.TOP | Graphics.RIGHT);
        if (car.gear == car.maxGears) {
            GameCanvas.fontGear.drawTextLine(gfx, "R", 168, 287,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            GameCanvas.fontGear.drawTextLine(gfx, "" + (car.gear + 1), 168, 287,
                    Graphics.TOP | Graphics.LEFT);
        }
        gfx.drawImage(needleBaseImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // The finish is only recorded once elapsedTime passes 4000 ms. Resetting pendingEvent to
        // 99 makes recordTime run once.
        if (pendingEvent == 6) {
            finished = true;
            if (GameCanvas.elapsedTime > 4000L) {
                if (pendingEvent == 6) {
                    GameCanvas.menuMode = 2;
                    recordTime();
                }
                pendingEvent = 99;
                GameCanvas.elapsedTime = 0;
            }
        }
        GameCanvas.fontSmall.drawTextLine(gfx, formatElapsedTime(), 0, 5,
                Graphics.TOP | Graphics.LEFT);
        int trackIdx = 0;
        switch (GameCanvas.raceSet) {
            case 0:
                trackIdx = GameCanvas.circuitIndex;
                break;
            default:
                trackIdx = GameCanvas.trackIndex;
                break;
        }
        // Shows the track's column 1, the first fixed rival time.
        GameCanvas.fontSmall.drawTextLine(gfx, formatTime(lapTimes[trackIdx][1]), 0, 15,
                Graphics.TOP | Graphics.LEFT);
        // The warning blinks in 500 ms phases, visible while elapsedTime / 500 is odd, until
        // messageUntil.
        if (messageUntil > GameCanvas.elapsedTime && GameCanvas.elapsedTime / 500L % 2L == 1L) {
            GameCanvas.fontSmall.drawTextLine(gfx, GameCanvas.strings[91], 120, 60,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameCanvas.menuMode == 0) {
            drawBar(gfx);
        }
    }

    /**
     * Five one-pixel rows with widths 9, 7, 5, 3, 1, each shifted right by one.
     */
    private static void drawBar(Graphics gfx) {
        gfx.setColor(255, 255, 255);
        int h = 9;
        int y = 308;
        for (int i = 0; i < 5; i++) {
            gfx.drawRect(8 + i, y, h, 1);
            h -= 2;
            y++;
        }
    }

    /**
     * Draws slots from 2 down to 0, skipping any box the frustum test returns -1 for.
     */
    private void drawEntries() {
        for (int idx = 2; idx >= 0; idx--) {
            BoundsBox bb = boundsBoxes[idx];
            int cull = camera.frustum.cull(bb);
            if (cull != -1) {
                Mesh entryNode = sceneNodes[idx];
                entryNode.bind(piecePlacements[idx]);
                renderer.render(entryNode);
            }
        }
    }

    private void applyCameraView() {
        int fogFar = 0;
        int fogNear = 0;
        switch (cameraView) {
            case 0:
                fogFar = 68 << 16;
                fogNear = 85 << 16;
                break;
            case 1:
                fogFar = 95 << 16;
                fogNear = 85 << 16;
                break;
            case 2:
                fogFar = 77 << 16;
                fogNear = 75 << 16;
                break;
        }
        // Fog distances are shifted into 16.16 fixed point, so 85 << 16 is 85.0.
        camera.setFog(1638, fogNear, fogFar);
    }

    /**
     * The speed is stored at the old index, then the index advances and the velocity goes into the
     * trail at the new one.
     */
    private void updateCamera() {
        speedSamples[historyIndex] = car.gearSpeed;
        historyIndex = (historyIndex + 1) % speedSamples.length;
        trail[historyIndex].set(car.scene.velocity);
        switch (cameraView) {
            case 0:
                followCar(0x00040000, 78643);
                break;
            case 1:
                followCar(0x00040000, 78643);
                break;
            // View 2 mounts the camera on the car, using its own up and forward axes.
            case 2:
                cameraUp.set(car.scene.getFaceNormal(1));
                cameraDir.set(car.scene.getFaceNormal(2));
                cameraDir.scale(-65536);
                cameraPos.set(car.scene.position);
                Vec3.scaleTo(65536, cameraDir, scratchVec);
                cameraPos.add(scratchVec);
                Vec3.scaleTo(45875, cameraUp, scratchVec);
                cameraPos.add(scratchVec);
                break;
        }
        camera.lookAt(cameraPos, cameraDir, cameraUp);
    }

    /**
     * Chase camera. The average of the ten speeds (sum / 10.0) is divided by 300.0 (19660800 = 300
     * << 16) and clamped at 0. An average of 30.0 gives 0.1, so a base distance of 4.0 becomes
     * about 4.4.
     */
    private void followCar(int baseDist, int height) {
        int speedSum = 0;
        int totalLen = 0;
        cameraUp.set(0, 65536, 0);
        scratchDir.set(0, 0, 0);
        for (int i = 0; i < speedSamples.length; i++) {
            speedSum += speedSamples[i];
            scratchDir.add(trail[i]);
        }
        totalLen = speedSamples.length << 16;
        speedSum = (int) (((long) speedSum << 32) / (long) totalLen >> 16);
        // average speed turned into a non-negative distance factor (16.16 fixed point)
        speedSum = (int) (((long) speedSum << 32) / 19660800L >> 16);
        if (speedSum < 0) {
            speedSum = 0;
        }
        // The look direction is the car's face normal 2 minus the summed trail times speed factor
        // / 10.
        scratchDir.scale((int) (((long) -speedSum << 32) / (long) totalLen >> 16));
        scratchDir.add(car.scene.getFaceNormal(2));
        int adjDist = baseDist + (int) ((long) baseDist * (long) speedSum >> 16);
        // After the finish the camera is not re-aimed at a chase point. Each frame it is shifted
        // by small offsets along the car's axes, so it drifts away.
        if (finished) {
            Vec3.scaleTo(-22937, car.scene.getFaceNormal(2), scratchVec);
            cameraPos.add(scratchVec);
            Vec3.scaleTo(11468, car.scene.getFaceNormal(0), scratchVec);
            cameraPos.add(scratchVec);
            Vec3.scaleTo(2867, cameraUp, scratchVec);
        } else {
            // A direction against the car's face normal 2, or a zero one, leaves the camera where
            // it was for this frame.
            if (Vec3.dot(scratchDir, car.scene.getFaceNormal(2)) < 0) {
                return;
            }
            if (scratchDir.length() == 0) {
                return;
            }
            int heightBoost = height + (int) ((long) speedSum * (long) height >> 16);
            scratchVec.set(0, heightBoost, 0);
            Vec3.scaleTo(adjDist, scratchDir, cameraPos);
            cameraPos.add(car.scene.position);
        }
        cameraPos.add(scratchVec);
        Vec3.subtract(car.scene.position, cameraPos, scratchVec);
        // When the camera is closer than baseDist horizontally, or below the car, cameraDir keeps
        // its previous value.
        if (scratchVec.horizontalLength() < baseDist || cameraPos.y < car.scene.position.y) {
            return;
        }
        int distDiff = adjDist - baseDist;
        // Aims at the car position pulled back by the extra distance, then turns that target into
        // a direction from cameraPos.
        Vec3.scaleTo(-distDiff, scratchDir, cameraDir);
        cameraDir.add(car.scene.position);
        Vec3.subtract(cameraDir, cameraPos, cameraDir);
        cameraDir.length();
    }

    /**
     * Only menu mode 0 advances the race. The order is clock, input, streaming, car and physics,
     * then camera, and the camera reads this frame's physics result.
     */
    public final void update() {
        switch (GameCanvas.menuMode) {
            case 0:
                if (GameCanvas.countdownIndex == 4 && !finished) {
                    elapsedMillis += 40;
                }
                updateClock();
                handleInput();
                checkLapProgress();
                if (GameCanvas.countdownIndex > 3) {
                    physics.setEnabled(true);
                    car.update();
                } else {
                    // During the countdown the car's scene state is set to 3 and physics is
                    // disabled, but step still runs.
                    car.scene.state = 3;
                    physics.setEnabled(false);
                }
                physics.step();
                updateCamera();
                break;
        }
    }

    private void updateClock() {
        seconds = elapsedMillis / 1000;
        minutes = seconds / 60;
        seconds -= minutes * 60;
        // Example: 87200 ms gives 1, 27, 2.
        tenths = (elapsedMillis - seconds * 1000 - minutes * 60 * 1000) / 100;
    }

    /**
     * tenths is always 0 to 9, so the last field is always padded, e.g. 87200 ms prints 01:27:02.
     */
    private String formatElapsedTime() {
        String clock = "";
        // The output reads minutes:seconds:tenths.
        String minsStr = String.valueOf(minutes),
                secsStr = String.valueOf(seconds),
                sub = String.valueOf(tenths);
        if (minutes < 10) {
            minsStr = "0" + minutes;
        }
        if (seconds < 10) {
            secsStr = "0" + seconds;
        }
        if (tenths < 10) {
            sub = "0" + tenths;
        }
        clock = clock + minsStr + ":";
        clock = clock + secsStr + ":";
        return clock + sub;
    }

    /**
     * Same layout as the race clock, with zero fields printed as 00. 87200 gives mins 1, secs 27,
     * sub 2, which prints 01:27:02.
     */
    public static String formatTime(int ms) {
        int secs = ms / 1000;
        int mins = secs / 60;
        secs -= mins * 60;
        int sub = (ms - secs * 1000 - mins * 60 * 1000) / 100;
        String minsStr = String.valueOf(mins),
                secsStr = String.valueOf(secs),
                res = String.valueOf(sub),
                clock = "";
        clock = clock + (mins != 0 ? mins < 10 ? "0" + minsStr : minsStr : "00") + ":";
        clock = clock + (secs != 0 ? secs < 10 ? "0" + secsStr : secsStr : "00") + ":";
        clock = clock + (sub != 0 ? sub < 10 ? "0" + res : res : "00");
        return clock;
    }

    /**
     * Writes the player's time into column 0 and sorts rankOrder so times ascend. Then the player
     * at each rank gets that rank's pointTable value. A player time of 87000 on track 0 ranks
     * first and earns 10.
     */
    private static void recordTime() {
        int track = GameCanvas.circuitIndex;
        if (GameCanvas.raceSet == 1) {
            track = GameCanvas.trackIndex;
        }
        lapTimes[track][0] = elapsedMillis;
        for (int i = 0; i < lapTimes[track].length; i++) {
            for (int j = i; j < lapTimes[track].length; j++) {
                if (lapTimes[track][rankOrder[j]] < lapTimes[track][rankOrder[i]]) {
                    int tmp = rankOrder[j];
                    rankOrder[j] = rankOrder[i];
                    rankOrder[i] = tmp;
                }
            }
        }
        for (int i = 0; i < rankOrder.length; i++) {
            int idx = rankOrder[i];
            points[idx] = points[idx] + pointTable[i];
        }
    }

    /**
     * Lists names and times in the current rankOrder, which is by time only if getPointRankings
     * has not re-sorted it since the last recordTime.
     */
    public static String[] getTimeRankings() {
        int track = GameCanvas.circuitIndex;
        if (GameCanvas.raceSet == 1) {
            track = GameCanvas.trackIndex;
        }
        String[] entries = new String[lapTimes[track].length];
        for (int i = 0; i < entries.length; i++) {
            int idx = rankOrder[i];
            entries[i] = new StringBuffer().append(i + 1).append("º ").append(playerNames[idx]).append("\n\t\b").append(formatTime(lapTimes[track][idx])).append("\n").toString();
        }
        return entries;
    }

    /**
     * Sorts rankOrder so points descend, which changes the order getTimeRankings uses afterwards.
     */
    public static String[] getPointRankings() {
        int tmp;
        for (int i = 0; i < points.length; i++) {
            for (int j = i; j < points.length; j++) {
                if (points[rankOrder[i]] < points[rankOrder[j]]) {
                    tmp = rankOrder[j];
                    rankOrder[j] = rankOrder[i];
                    rankOrder[i] = tmp;
                }
            }
        }
        String[] table = new String[rankOrder.length];
        for (int i = 0; i < table.length; i++) {
            int idx = rankOrder[i];
            table[i] = new StringBuffer().append(i + 1).append("º ").append(playerNames[idx]).append("\n\t\b").append(" ").append(points[idx]).append(" points").toString();
        }
        return table;
    }

    /**
     * Writes one (player index, points) pair per rank. An IOException stops the write part way.
     */
    public static void saveScores(DataOutputStream stream) {
        int idx;
        for (int i = 0; i < rankOrder.length; i++) {
            idx = rankOrder[i];
            try {
                stream.writeInt(idx);
                stream.writeInt(points[idx]);
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads the pairs in saved rank order. Any exception, including an index out of range, resets
     * every table through initTables, so a partial read is not kept.
     */
    public static void loadScores(DataInputStream stream) {
        int idx;
        for (int i = 0; i < rankOrder.length; i++) {
            try {
                idx = stream.readInt();
                rankOrder[i] = idx;
                points[idx] = stream.readInt();
            } catch (Exception e) {
                initTables();
                return;
            }
        }
    }
}
