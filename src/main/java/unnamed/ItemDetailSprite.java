/*
 * Holds two sets of an item's images fetched from the server by name and paints one set into
 * shared bounds, the secondary set while selected. The setters refetch a set only when its names
 * change, so repeated updates reuse the loaded images. The bounds and the clip are read again on
 * every paint.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * An item's images, loaded as dir/name through the server and drawn scaled into the image bounds
 * inside the clip; the secondary images while selected. Null names draw nothing.
 */
public class ItemDetailSprite extends Sprite {
    private final String dir;
    private final Server server;
    private String[] imageNames;
    private String[] secondaryImageNames;
    private KImage[] images;
    private KImage[] secondaryImages;
    /**
     * Starts as an empty rectangle, so the images are drawn at size zero until setImageBounds is
     * called.
     */
    private Rectangle imageBounds = new Rectangle();
    private Rectangle clip;
    private boolean selected;

    public ItemDetailSprite(int layer, String id, String dir, String[] imageNames, String[] secondaryImageNames,
            Server server) {
        super(layer, id);
        this.dir = dir;
        this.server = server;
        setImageNames(imageNames);
        setSecondaryImageNames(secondaryImageNames);
    }

    public void setImageBounds(Rectangle imageBounds) {
        this.imageBounds = imageBounds;
    }

    public void setClip(Rectangle clip) {
        this.clip = clip;
    }

    /** Loads the images only when the names changed. */
    public void setImageNames(String[] names) {
        // The images == null test forces the first load: names and imageNames can both be null,
        // which Arrays.equals counts as equal, and without this test images would stay null for
        // doPaint.
        if (images == null || !Arrays.equals(names, imageNames)) {
            imageNames = names;
            images = load(names);
        }
    }

    public void setSecondaryImageNames(String[] names) {
        if (secondaryImages == null || !Arrays.equals(names, secondaryImageNames)) {
            secondaryImageNames = names;
            secondaryImages = load(names);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void doPaint(PaintContext context) {
        KImage[] shown = selected ? secondaryImages : images;
        Graphics2D g = context.getGraphics();
        if (clip != null) {
            g.clip(clip);
        }
        // Each image of the set is drawn over the previous one in the same rectangle, so later
        // names end up on top.
        for (KImage image : shown) {
            g.drawImage(image.getImage(), imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height,
                    getStage());
        }
    }

    private KImage[] load(String[] names) {
        // Null names give an empty array, so doPaint loops zero times.
        KImage[] loaded = new KImage[names == null ? 0 : names.length];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = server.getImage(dir + "/" + names[i]);
        }
        return loaded;
    }
}
