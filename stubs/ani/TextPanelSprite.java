// Stand-in for the chat client's sprite stage (the client is not part of this project).
package ani;

import base.GroupChat;
import base.TextPanel;
import base.module.Server;

import java.awt.Graphics2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Paints a TextPanel in its bounds; a click on one of its links goes to the panel. */
public class TextPanelSprite extends Sprite {
    private final TextPanel panel;
    private ChangeListener listener;
    private boolean painted;

    /** Makes its own panel; the flags and the second number are handed to it. */
    public TextPanelSprite(int layer, Server server, String id, int width, int height, boolean a, int inset,
            int unused, boolean b) {
        this(layer, server, id, width, height, new TextPanel((GroupChat) server, inset, unused, a, b, true));
    }

    /** Wraps a panel; a panel with no size yet takes the sprite's. */
    public TextPanelSprite(int layer, Server server, String id, int width, int height, TextPanel panel) {
        super(layer, id);
        this.panel = panel;
        this.width = width;
        this.height = height;
        if (panel.getWidth() == 0) {
            panel.forceSize(width, height);
        }
        panel.setHooks(this::repaint, this::textChanged);
        setClickFunction("link");
    }

    public TextPanel getPanel() {
        return panel;
    }

    /** Told with the sprite as source whenever the panel's text changes, and once when it is first painted. */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        g.clipRect(0, 0, width, height);
        panel.paintText(g, width, height);
        panel.inhalt.atLeastOncePainted = true;
        if (!painted) {
            painted = true;
            textChanged();
        }
    }

    protected boolean hit(int x, int y) {
        return super.hit(x, y) && panel.linkAt(x, y) != null;
    }

    protected boolean click(int x, int y) {
        return panel.clickAt(x, y);
    }

    private void textChanged() {
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }
}
