/*
 * Pairs a model with a flat colour and a placement. The colour is taken once, at construction,
 * from the first texture, or is grey 0x808080 when there are no textures.
 */
package app.text;

/**
 * A model (its Material) drawn with the colour of its first texture, at the placement it is
 * bound to.
 */
public final class Mesh {

    public final Material material;
    public final boolean fogged;
    public final int color;
    public CarBody body = new CarBody();

    /** fogged: whether the camera's fog fades the mesh. */
    public Mesh(Material material, Mesh2[] textures, boolean fogged) {
        this.material = material;
        this.fogged = fogged;
        color = textures == null ? 0x808080 : textures[0].color;
    }

    public void bind(CarBody body) {
        // The body is stored by reference, so later moves of it take effect at the next render
        // call.
        this.body = body;
    }

    /** The model file of a name. */
    public static String modelPath(String name) {
        return name + ".obj";
    }

    /** The image file of a name. */
    public static String texturePath(String name) {
        return name + ".png";
    }
}
