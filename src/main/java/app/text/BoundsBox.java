/*
 * Keeps an axis-aligned box as its two corners plus its half extents, so the box can be moved by
 * its center without changing its size.
 */
package app.text;

/**
 * Axis-aligned box: min and max corners, and size, the half extents.
 */
public final class BoundsBox {

    public final Vec3 min = new Vec3(), max = new Vec3(), size = new Vec3();

    public BoundsBox() {
    }

    public BoundsBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        setBounds(new Vec3(minX, minY, minZ), new Vec3(maxX, maxY, maxZ));
    }

    public BoundsBox(Vec3 min, Vec3 max) {
        setBounds(min, max);
    }

    public void setBounds(Vec3 min, Vec3 max) {
        this.min.set(min);
        this.max.set(max);
        // Integer division rounds toward zero: min (0,0,0) and max (4,2,6) give size (2,1,3).
        size.set((max.x - min.x) / 2, (max.y - min.y) / 2, (max.z - min.z) / 2);
    }

    /** Places min and max around the given center, size away on each side. */
    public void setCenter(Vec3 center) {
        // Uses the size from the last setBounds: with size (2,1,3), a center of (10,10,10) gives
        // min (8,9,7) and max (12,11,13).
        Vec3.subtract(center, size, min);
        max.set(center);
        max.add(size);
    }
}
