import javax.microedition.lcdui.Image;

/**
 * Loads the game's PNG resources by name.
 */
public class ImageCache {

    /**
     * Returns the image /name.png, or null when there is none.
     */
    public Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }
}
