package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pureRally3d.Mid;

/** The rules the game rests on, each through the class that holds it. */
public class RulesTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void keysBecomeTheCharsTheHandlersSwitchOn() {
        KeyHandler keys = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, -8, '7', '*', '#'};
        for (int i = 0; i < codes.length; i++) {
            keys.onKeyPressed(codes[i]);
        }
        keys.onKeyReleased(-5);
        keys.onKeyPressed(12345);
        StringBuffer got = new StringBuffer();
        while (keys.hasEvents) {
            got.append(keys.nextKey()).append(keys.eventType);
        }
        assertEquals("\0" + "0\u00010\u00020\u00030\u00040\u00050\u00060\t070*0#0\u00021", got.toString());
        keys.onKeyPressed(-6);
        keys.clearKeys();
        assertFalse(keys.hasEvents);
    }

    @Test
    public void inputModeTypesLettersMultiTap() {
        KeyHandler keys = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
        keys.setInputMode(true, 4);
        for (int code : new int[] {'2', '2', '3', '9', '9', '9', '9', '7', '7'}) {
            keys.onKeyPressed(code);
            keys.onKeyReleased(code);
        }
        assertEquals("BDZQ", keys.inputBuffer.toString());
        assertFalse("number keys are not queued while typing", keys.hasEvents);
        keys.onKeyPressed('8');
        assertEquals("at most four letters", 4, keys.inputBuffer.length());
        keys.setInputMode(false, 0);
        keys.onKeyPressed('8');
        assertEquals('8', keys.nextKey());
    }

    @Test
    public void recordsAndStringsRoundTrip() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(Mid.toBytes("\u00d1AME"));
        bo.write(7);
        Mid.saveRecord("test", bo);
        DataInputStream in = Mid.openRecord("test");
        assertEquals("\u00d1AME", Mid.readString(in));
        assertEquals(7, in.read());
        assertNull(Mid.openRecord("none"));
        assertEquals("AQID_w", Mid.encode(new byte[] {1, 2, 3, -1}, false));
        assertEquals("AQID_w==", Mid.encode(new byte[] {1, 2, 3, -1}, true));
        byte[] data = {10, 20, 30};
        assertNotEquals(data[0], Mid.encrypt(data)[0]);
        assertArrayEquals(data, Mid.encrypt(Mid.encrypt(data)));
    }

    @Test
    public void everyLanguageHasEveryStringTheGameReads() {
        for (int i = 0; i < Mid.languageCodes.length; i++) {
            String code = Mid.languageCodes[i];
            String lang = new String(AssetStore.getInstance().loadBytes("lang" + code + ".dat"));
            String online = new String(AssetStore.getInstance().loadBytes("highscores" + code + ".dat"));
            assertEquals(92, lang.split("\n", -1).length - 1);
            assertEquals(15, online.split("\n", -1).length - 1);
            for (int index : new int[] {1, 8, 11, 15, 18, 29, 36, 37, 42, 45, 51, 53, 91}) {
                assertFalse(code + index, lang.split("\n")[index].isEmpty());
            }
        }
    }

    @Test
    public void textReaderParsesWordsAndFixedPoint() {
        ByteArrayInputStream in = new ByteArrayInputStream("  word -1.5 0.25\nf 3/1 7/2 9/3\nusemtl suelo 1\nnext".getBytes());
        assertEquals("word", DataReader.readString(in));
        assertEquals(-98304, DataReader.readFixed(in));
        assertEquals(16384, DataReader.readFixed(in));
        assertEquals("f", DataReader.readString(in));
        int[] ints = new int[6];
        for (int i = 0; i < 6; i++) {
            ints[i] = DataReader.readInt(in);
        }
        assertArrayEquals(new int[] {3, 1, 7, 2, 9, 3}, ints);
        in.read();
        assertEquals("semtlsuelo1", DataReader.readWord(in));
        assertEquals("next", DataReader.readString(in));
    }

    @Test(timeout = 10000)
    public void aModelWhoseLastLineIsACommentLoads() {
        java.util.Vector road = new java.util.Vector(), walls = new java.util.Vector();
        assertTrue(ObjLoader.parseModel("lastcomment.obj", road, walls));
        assertEquals(1, road.size());
    }

    @Test
    public void spriteValuesAreReadWithTheirLowByteUnsigned() throws Exception {
        Image strip = Image.createImage(240, 4);
        new SpriteSet(sprite(true, 1, 128, 0, 128), 0).drawSequence(strip.getGraphics(), 0, 0, 0, (byte) 0);
        assertEquals("a 128 wide image at x 128", 0xFF0000, pixel(strip, 239, 0));
        assertEquals(0xFFFFFF, pixel(strip, 127, 0));
        strip = Image.createImage(240, 4);
        new SpriteSet(sprite(false, 129, 4, 128, 0), 0).drawSequence(strip.getGraphics(), 0, 0, 0, (byte) 0);
        assertEquals("image 128 of a narrow set", 0xFF0000, pixel(strip, 0, 0));
    }

    /** Sprite data of red images, all width x 4, and one sequence of one frame: the image, at x. */
    private static byte[] sprite(boolean wide, int images, int width, int image, int x) throws Exception {
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(width, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = red.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, width, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "png", png);
        byte[] p = png.toByteArray();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeByte(1);
        out.writeBoolean(wide);
        out.writeShort(images);
        for (int i = 0; i < images; i++) {
            value(out, wide, width);
            value(out, wide, 4);
        }
        // the PNG's signature and header, no second chunk, its end chunk, then each image's data
        out.writeInt(33);
        out.write(p, 0, 33);
        out.writeInt(0);
        out.writeInt(12);
        out.write(p, p.length - 12, 12);
        out.writeInt(p.length - 45);
        for (int i = 0; i < images; i++) {
            out.writeInt(p.length - 45);
            out.write(p, 33, p.length - 45);
        }
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(1);
        value(out, wide, image);
        value(out, wide, x);
        value(out, wide, 0);
        out.writeShort(0);
        return bo.toByteArray();
    }

    private static void value(DataOutputStream out, boolean wide, int value) throws Exception {
        if (wide) {
            out.writeShort(value);
        } else {
            out.writeByte(value);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aStaticBodyStaysStaticUnderAnImpulse() {
        Triangle face = new Triangle(new Vec3(), new Vec3(65536, 0, 0), new Vec3(0, 0, 65536), 0);
        face.applyImpulse(65536, new Vec3(), new Vec3(0, 65536, 0), new Vec3(0, 65536, 0));
        assertEquals(1, face.state);
    }

    @Test
    public void aWaitScreenShowsWithoutTheHeaderImage() throws Exception {
        Image header = GameCanvas.headerImage;
        GameCanvas.headerImage = null;
        TextLayout font = TextLayout.fromBytes(AssetStore.getInstance().loadBytes("Font.ajofont"));
        Thread done = new Thread();
        done.start();
        try {
            TextScreen.showAndWait("WAIT".toCharArray(), "TITLE".toCharArray(), font, font, done, Mid.game);
        } finally {
            GameCanvas.headerImage = header;
        }
    }

    @Test
    public void steeringStepsTurnOppositeWaysWithinTheLimit() {
        assertEquals(10, Clamp.clamp(10, 0, -50, 50, 0));
        assertEquals(10, Clamp.clamp(0, 10, -50, 50, 0));
        assertEquals("left stops at max", 5, Clamp.clamp(10, 0, -50, 50, 45));
        assertEquals("right stops at min", 5, Clamp.clamp(0, 10, -50, 50, -45));
        assertEquals("back inside from past max", -30, Clamp.clamp(10, 0, -50, 50, 80));
    }

    @Test
    public void rotationAndItsInverse() {
        Quaternion q = new Quaternion();
        Quaternion.setTransform(90 << 16, 0, 0, q);
        Quaternion inverse = new Quaternion();
        q.inverseTo(inverse);
        Quaternion v = new Quaternion();
        v.setFromVector(new Vec3(0, 0, 65536));
        Quaternion.multiply(q, v, v);
        Quaternion.multiply(v, inverse, v);
        Vec3 turned = new Vec3();
        turned.setFromQuaternion(v);
        assertEquals(65536, turned.x, 8);
        assertEquals(0, turned.z, 8);
        CarBody body = new CarBody();
        Quaternion.toTransform(q, new Vec3(1 << 16, 0, 0), body);
        Vec3 p = new Vec3(0, 0, 65536);
        body.transform(p, p);
        assertEquals(2 << 16, p.x, 8);
        body.untransform(p, p);
        assertEquals(65536, p.z, 8);
        body.setYaw(-90 << 16);
        p.set(0, 0, 65536);
        body.rotate(p, p);
        assertEquals("a piece's yaw turns as the car's rotation does", 65536, p.x, 8);
    }

    @Test
    public void cameraCullsBoxesOutOfView() {
        Camera camera = new Camera(240, 320);
        camera.lookAt(new Vec3(), new Vec3(0, 0, 65536), new Vec3(0, 65536, 0));
        camera.setFog(1638, 85 << 16, 95 << 16);
        BoundsBox box = new BoundsBox(-65536, -65536, -65536, 65536, 65536, 65536);
        box.setCenter(new Vec3(0, 0, 20 << 16));
        assertEquals(0, camera.frustum.cull(box));
        box.setCenter(new Vec3(0, 0, -20 << 16));
        assertEquals("behind", -1, camera.frustum.cull(box));
        box.setCenter(new Vec3(200 << 16, 0, 20 << 16));
        assertEquals("aside", -1, camera.frustum.cull(box));
        box.setCenter(new Vec3(0, 0, 200 << 16));
        assertEquals("past the fog", -1, camera.frustum.cull(box));
    }

    @Test
    public void aMeshInFrontIsDrawnAndOneBehindIsNot() {
        Renderer renderer = new Renderer(240, 320);
        renderer.camera = new Camera(240, 320);
        renderer.camera.lookAt(new Vec3(), new Vec3(0, 0, 65536), new Vec3(0, 65536, 0));
        renderer.setBackground(0x102030);
        Mesh mesh = new Mesh(new Material(AssetStore.getInstance().loadBytes("coche.obj")),
                new Mesh2[] {new Mesh2(Image.createImage(4, 4))}, false);
        CarBody placement = new CarBody();
        placement.setPosition(0, 0, -10 << 16);
        mesh.bind(placement);
        renderer.render(mesh);
        renderer.clear();
        assertEquals(0x102030, pixel(renderer, 120, 160));
        placement.setPosition(0, 0, 10 << 16);
        renderer.render(mesh);
        renderer.clear();
        assertNotEquals(0x102030, pixel(renderer, 120, 160));
    }

    private static int pixel(Renderer renderer, int x, int y) {
        Image image = Image.createImage(240, 320);
        renderer.drawTo(image.getGraphics());
        return pixel(image, x, y);
    }

    @Test
    public void everyCircuitPieceAndCarOfTheGameLoads() {
        for (int c = 1; c <= 6; c++) {
            RaceData data = TimelineParser.parseTimeline("circuit" + c + ".map");
            assertEquals(data.entries.size(), data.groups.size());
            int finish = -1;
            for (int i = 0; i < data.groups.size(); i++) {
                java.util.Vector group = (java.util.Vector) data.groups.elementAt(i);
                if (!group.isEmpty() && ((CameraPose) group.elementAt(0)).name.equals("Finish")) {
                    finish = i;
                }
            }
            assertEquals("the finish is a piece before the last two", data.entries.size() - 3, finish);
            for (int i = 0; i < data.entries.size(); i++) {
                CameraPose piece = (CameraPose) data.entries.elementAt(i);
                java.util.Vector road = new java.util.Vector(), walls = new java.util.Vector();
                assertTrue(ObjLoader.parseModel(piece.name + ".obj", road, walls));
                assertTrue(piece.name, road.size() > 0 && walls.size() == 2 * road.size());
                assertEquals(65536, ((Triangle) road.elementAt(0)).normal.y, 2);
            }
        }
        for (int c = 1; c <= 4; c++) {
            Car car = new Car("car0" + c + ".car", new Vec3[] {new Vec3(-63973, -41039, -153295), new Vec3(63973, 41039, 153295)});
            assertEquals(4, car.wheels.length);
            assertEquals(5, car.maxGears);
            assertTrue(car.maxGrip > 0 && car.wheels[2].driven && car.wheels[0].steered);
        }
    }
}
