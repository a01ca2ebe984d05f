/*
 * Builds a chat server and the module, starts the module on the Swing thread, then feeds it named
 * protocol lines from a resource file and reads back the stage, its sprites and the server's
 * output. Every call that touches the module or the window goes through edt, which runs it
 * synchronously on the event thread and returns its value. The mouse helpers dispatch synthetic
 * events to the stage.
 */
package itemshop;

import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.module.Channel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import unnamed.ShopFrame;

/** Starts the module the way the host example does and drives it on the Swing thread. */
final class Shop {
    /**
     * Loaded once per class: each line of /protocols.txt maps the word before its first space to
     * the rest of the line, and a later duplicate name replaces the earlier one.
     */
    static final Map<String, String> DATA = load();

    final GroupChat server = new GroupChat("Gast");
    final ItemShopModule module = new ItemShopModule();
    final boolean started;

    Shop() {
        server.setModule(module);
        // The module is set on the server before init, and started keeps the boolean that init
        // returns.
        started = edt(() -> module.init("ItemShop", server, new Channel(), null, new Hashtable()));
    }

    static <T> T edt(Callable<T> job) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // invokeAndWait blocks until the job has run, so the result is set before get reads
            // it; checked exceptions from the job come back wrapped in a RuntimeException.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(job.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    Shop treat(String... names) {
        for (String name : names) {
            edt(() -> {
                // Each name's line is decoded by the server's transcoder and handled in order, one
                // event-thread run per name.
                module.treat(server.getProtocolTranscoder().read(DATA.get(name)));
                return null;
            });
        }
        return this;
    }

    /** Paints the stage as the window would, which also brings the cards up to date. */
    BufferedImage paint() {
        return edt(() -> {
            BufferedImage image = new BufferedImage(785, 565, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            stage().paint(g);
            g.dispose();
            return image;
        });
    }

    ShopFrame frame() {
        return module.shopWindow;
    }

    Stage stage() {
        // The stage is the content pane's first component.
        return (Stage) frame().getContentPane().getComponent(0);
    }

    Sprite sprite(String id) {
        return stage().getSprite(id);
    }

    String text(String id) {
        return ((TextPanelSprite) sprite(id)).getPanel().getShownText();
    }

    /** The kept PUT and SEND lines that start with the prefix. */
    List<String> out(String prefix) {
        return server.output.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    Point center(String id) {
        Sprite s = sprite(id);
        Point p = stage().getPosition(s);
        // Uses integer halves: a sprite at x 100 with width 175 gives a centre x of 187.
        return new Point(p.x + s.getWidth() / 2, p.y + s.getHeight() / 2);
    }

    void mouse(int type, int x, int y, int modifiers) {
        edt(() -> {
            stage().dispatchEvent(new MouseEvent(stage(), type, System.currentTimeMillis(), modifiers, x, y, 1, false,
                    MouseEvent.BUTTON1));
            return null;
        });
    }

    void click(Point p, int modifiers) {
        // Press, release, then click, in the order a real click arrives.
        mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, modifiers);
        mouse(MouseEvent.MOUSE_CLICKED, p.x, p.y, modifiers);
    }

    void click(String id) {
        click(center(id), 0);
    }

    void move(Point p) {
        mouse(MouseEvent.MOUSE_MOVED, p.x, p.y, 0);
    }

    /** The first point of a text panel sprite's first line that is a link. */
    Point link(String id) {
        Sprite s = sprite(id);
        Point p = stage().getPosition(s);
        // Walks along the row 5 px below the panel's top and stops at the first x where the
        // topmost clickable sprite is the panel itself; the point returned sits 2 px further in.
        for (int x = p.x; x < p.x + s.getWidth(); x++) {
            List<Sprite> under = stage().getSpritesAtWithSomeClick(x, p.y + 5);
            if (!under.isEmpty() && under.get(0) == s) {
                return new Point(x + 2, p.y + 5);
            }
        }
        throw new AssertionError("no link in " + id);
    }

    void close() {
        if (frame() != null) {
            edt(() -> {
                frame().dispose();
                return null;
            });
        }
    }

    private static Map<String, String> load() {
        Map<String, String> data = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Shop.class.getResourceAsStream("/protocols.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // A line without a space makes indexOf return -1 and substring throw, which fails
                // the loading of the class.
                data.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return data;
    }
}
