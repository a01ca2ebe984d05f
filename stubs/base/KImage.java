// Stand-in for the chat client's image wrapper (the client is not part of this project).
package base;

import java.awt.Image;
import java.awt.image.ImageObserver;

/** An image with the name it was loaded under. */
public class KImage {
    private final Image image;
    private final String name;

    private KImage(Image image, String name) {
        this.image = image;
        this.name = name;
    }

    public static KImage create(Image image, String name) {
        return new KImage(image, name);
    }

    public Image getImage() {
        return image;
    }

    public int getWidth(ImageObserver observer) {
        return image.getWidth(observer);
    }

    public int getHeight(ImageObserver observer) {
        return image.getHeight(observer);
    }

    @Override
    public String toString() {
        return name;
    }
}
