/*
 * Stand-in for the phone's 3D renderer, which is not rebuilt here: a plain software rasterizer.
 * It draws each mesh as projected triangles filled with one colour each (the colour of the mesh's
 * texture, lit by a fixed light and faded into the background by the camera's fog), with a depth
 * buffer, into its own pixel buffer.
 */
package app.text;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Meshes handed to render() are queued with their placement; clear() draws the background, the
 * sky and the queue into the buffer, which drawTo() then shows, and starts the next queue.
 */
public final class Renderer {

    /**
     * Must be set before clear can draw anything; until then, clear only fills the background.
     */
    public Camera camera;
    private final int width, height;
    private final int[] pixels;
    /**
     * Holds view depth per pixel in units. Smaller values are nearer, and each clear resets every
     * entry to Float.MAX_VALUE.
     */
    private final float[] depth;
    private int background;
    private Mesh sky;
    private final CarBody skyPlacement = new CarBody();
    /**
     * Entries alternate: a mesh, then the placement copied when that mesh was submitted.
     */
    private final Vector queue = new Vector();
    private final Vec3 world = new Vec3(), normal = new Vec3(), e1 = new Vec3(), e2 = new Vec3();
    private final Vec3[] view = {new Vec3(), new Vec3(), new Vec3()};
    private final float[] px = new float[4], py = new float[4], pz = new float[4];

    public Renderer(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        depth = new float[width * height];
        clear();
    }

    public void setBackground(int rgb) {
        background = rgb;
    }

    /** The sky is drawn around the camera, behind everything else. */
    public void submitSky(Mesh mesh) {
        sky = mesh;
    }

    public void render(Mesh mesh) {
        queue.addElement(mesh);
        CarBody placement = new CarBody();
        // The placement is copied now, so moving the body after this call does not change where
        // the queued mesh is drawn.
        placement.copyFrom(mesh.body);
        queue.addElement(placement);
    }

    public void drawTo(Graphics g) {
        // Shows the buffer as the last clear left it, ignoring alpha.
        g.drawRGB(pixels, 0, width, 0, 0, width, height, false);
    }

    public void clear() {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = background;
            depth[i] = Float.MAX_VALUE;
        }
        if (camera != null) {
            if (sky != null) {
                // The sky follows the camera over the ground but stays at height 0.
                skyPlacement.setPosition(camera.position.x, 0, camera.position.z);
                // The sky is drawn first, at depth Float.MAX_VALUE, so any later triangle
                // overwrites it.
                draw(sky, skyPlacement, true);
            }
            for (int i = 0; i < queue.size(); i += 2) {
                draw((Mesh) queue.elementAt(i), (CarBody) queue.elementAt(i + 1), false);
            }
        }
        // The queue is emptied even when camera is null and nothing was drawn.
        queue.removeAllElements();
    }

    private void draw(Mesh mesh, CarBody placement, boolean isSky) {
        Material m = mesh.material;
        int[] v = m.vertices;
        for (int f = 0; f < m.faces.length; f += 3) {
            for (int k = 0; k < 3; k++) {
                // Face entries are vertex numbers, so multiplying by 3 gives the x offset in the
                // flat vertex array.
                int i = m.faces[f + k] * 3;
                world.set(v[i], v[i + 1], v[i + 2]);
                placement.transform(world, world);
                camera.toView(world, view[k]);
            }
            Vec3.subtract(view[1], view[0], e1);
            Vec3.subtract(view[2], view[0], e2);
            Vec3.cross(e1, e2, normal);
            normal.length();
            // light from above, behind the viewer's right shoulder
            int light = Math.abs(normal.x * 3 + normal.y * 9 - normal.z * 2) / 10;
            // Brightness starts at one half and rises with the light, while the sky always keeps
            // its full colour.
            int colour = shade(mesh.color, isSky ? 65536 : 32768 + light / 2);
            if (mesh.fogged) {
                int z = (view[0].z + view[1].z + view[2].z) / 3;
                // Fades by the triangle's mean depth. With fogNear 100 and fogFar 300 in 16.16, a
                // depth of 200 blends half way to the background. A fogFar that is not beyond
                // fogNear turns the fog off.
                colour = blend(colour, background, camera.fogFar <= camera.fogNear ? 0
                        : Math.max(0, Math.min(65536, (int) (((long) z - camera.fogNear << 16)
                                / (camera.fogFar - camera.fogNear)))));
            }
            drawClipped(colour, isSky);
        }
    }

    /** Cuts the triangle at the near plane and fills what is left. */
    private void drawClipped(int colour, boolean isSky) {
        final float near = 0.1f;
        int n = 0;
        for (int k = 0; k < 3; k++) {
            Vec3 a = view[k], b = view[(k + 1) % 3];
            float za = a.z / 65536f, zb = b.z / 65536f;
            // Each vertex in front of the near plane is kept, and each edge that crosses the plane
            // adds its crossing point. A triangle therefore becomes a polygon of at most four
            // vertices, which is why px, py and pz have room for 4.
            if (za >= near) {
                n = project(n, a.x / 65536f, a.y / 65536f, za);
            }
            if (za >= near != zb >= near) {
                float t = (near - za) / (zb - za);
                n = project(n, (a.x + (b.x - a.x) * t) / 65536f, (a.y + (b.y - a.y) * t) / 65536f, near);
            }
        }
        // Fills the polygon as a fan from its first vertex, drawing nothing when all of it lies
        // behind the plane.
        for (int k = 2; k < n; k++) {
            fill(0, k - 1, k, colour, isSky);
        }
    }

    private int project(int n, float x, float y, float z) {
        px[n] = width / 2f + x * camera.focal / z;
        // Screen y grows downward, so view y is subtracted from the center.
        py[n] = height / 2f - y * camera.focal / z;
        pz[n] = z;
        return n + 1;
    }

    private void fill(int a, int b, int c, int colour, boolean isSky) {
        // Twice the signed area; zero means the projected triangle is a line or a point.
        float area = (px[b] - px[a]) * (py[c] - py[a]) - (py[b] - py[a]) * (px[c] - px[a]);
        if (area == 0) {
            return;
        }
        int x0 = Math.max(0, (int) Math.min(px[a], Math.min(px[b], px[c])));
        int x1 = Math.min(width - 1, (int) Math.max(px[a], Math.max(px[b], px[c])));
        int y0 = Math.max(0, (int) Math.min(py[a], Math.min(py[b], py[c])));
        int y1 = Math.min(height - 1, (int) Math.max(py[a], Math.max(py[b], py[c])));
        for (int y = y0; y <= y1; y++) {
            float cy = y + 0.5f;
            for (int x = x0; x <= x1; x++) {
                float cx = x + 0.5f;
                // Barycentric weights of the pixel center. Dividing each by the signed area makes
                // them positive inside the triangle, whichever way it winds.
                float wa = ((px[b] - cx) * (py[c] - cy) - (py[b] - cy) * (px[c] - cx)) / area;
                float wb = ((px[c] - cx) * (py[a] - cy) - (py[c] - cy) * (px[a] - cx)) / area;
                float wc = 1 - wa - wb;
                if (wa < 0 || wb < 0 || wc < 0) {
                    continue;
                }
                float z = isSky ? Float.MAX_VALUE : wa * pz[a] + wb * pz[b] + wc * pz[c];
                int i = y * width + x;
                // <= lets the sky, whose depth equals the cleared value, still be written.
                if (z <= depth[i]) {
                    depth[i] = z;
                    pixels[i] = colour;
                }
            }
        }
    }

    private static int shade(int rgb, int k) {
        // Blending from black scales the colour, so 0x808080 at 32768 gives 0x404040.
        return blend(0, rgb, k);
    }

    /** from * (1 - k) + to * k, with k in 16.16. */
    private static int blend(int from, int to, int k) {
        int out = 0;
        for (int s = 0; s < 24; s += 8) {
            int a = from >> s & 255, b = to >> s & 255;
            // Works on the three 8-bit channels in turn: k 0 gives from, and 65536 gives to.
            out |= Math.min(255, a + ((b - a) * k >> 16)) << s;
        }
        return out;
    }
}
