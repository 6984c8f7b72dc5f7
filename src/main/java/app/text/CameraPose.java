/*
 * Holds one parsed circuit record as public fields, filled by a chain of constructors in which
 * each longer form passes its leading values on to a shorter one.
 */
package app.text;

/**
 * One record of a circuit file: a track piece (its name, surface letter, grid position times 128,
 * rotation in degrees and height), or an object or label of a piece's group.
 */
public final class CameraPose {

    public String name;
    public char surface;
    public int x, y, rotation, tag;
    public double height;

    public CameraPose(String name, char surface, int kind, int x, int y, int rotation, double height) {
        this(name, surface, kind, x, y);
        this.rotation = rotation;
        this.height = height;
    }

    public CameraPose(String name, char surface, int kind, int x, int y) {
        this(name, kind, x, y);
        this.surface = surface;
    }

    /**
     * The shortest form sets only the name and position; surface, rotation and height keep their
     * defaults of '\0', 0 and 0.0.
     */
    public CameraPose(String name, int kind, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
