/*
 * Scans OBJ text byte by byte, keeping only "v " and "f " lines. Their numbers are collected in
 * growable arrays, which are trimmed to their exact length at the end.
 */
package app.text;

import java.io.ByteArrayInputStream;

/**
 * Model geometry read from OBJ text: the vertex positions ("v x y z") and the triangles
 * ("f a/t b/t c/t", 1-based), as 16.16 coordinates and 0-based vertex indices. Other lines are
 * skipped.
 */
public final class Material {

    public int[] vertices = new int[0];
    public int[] faces = new int[0];

    public Material(byte[] data) {
        int[] v = new int[96], f = new int[96];
        int nv = 0, nf = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        for (int c = in.read(); c != -1; c = in.read()) {
            // Reads the byte after a 'v' or 'f' so that "vt" and "vn" lines fall through to the
            // branch that skips the line.
            int next = c == 'v' || c == 'f' ? in.read() : -1;
            if (c == 'v' && next == ' ') {
                // Capacity is checked once per triple. Because the arrays start at 96, a multiple
                // of 3, the doubled arrays always hold whole triples.
                if (nv + 3 > v.length) {
                    v = grow(v);
                }
                Vec3 p = DataReader.readVector(in, 3);
                v[nv++] = p.x;
                v[nv++] = p.y;
                v[nv++] = p.z;
            } else if (c == 'f' && next == ' ') {
                if (nf + 3 > f.length) {
                    f = grow(f);
                }
                for (int k = 0; k < 3; k++) {
                    // Each corner is an index followed by a texture index. The second readInt
                    // consumes and discards the texture index, and 1 is subtracted to make the
                    // index 0-based.
                    f[nf++] = DataReader.readInt(in) - 1;
                    DataReader.readInt(in);
                }
            } else {
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
        }
        vertices = new int[nv];
        System.arraycopy(v, 0, vertices, 0, nv);
        faces = new int[nf];
        System.arraycopy(f, 0, faces, 0, nf);
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
