// Stand-in for the chat client's image boxes (the client is not part of this project). With no art
// here, a box is a flat grey fill under its blank placeholder image.
package base;

import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;

/** A named box image that is drawn stretched over any size. */
public class ImageBox {
    private static Server server;
    private final KImage image;

    private ImageBox(KImage image) {
        this.image = image;
    }

    public static void setServer(Server s) {
        server = s;
    }

    public static ImageBox getInstance(String name) {
        return new ImageBox(server.getImage("pics/imagebox/" + name + ".png"));
    }

    public void draw(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        g.setColor(Color.GRAY);
        g.fillRect(x, y, width, height);
        g.drawImage(image.getImage(), x, y, width, height, observer);
    }
}
