/*
 * Reduces an image to the single RGB value of its center pixel, with the alpha byte masked off.
 */
package app.text;

import javax.microedition.lcdui.Image;

/** A texture, of which the renderer uses the colour at the image's center. */
public final class Mesh2 {

    public final int color;

    public Mesh2(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        color = rgb[0] & 0xFFFFFF;
    }
}
