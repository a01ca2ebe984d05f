// Stand-in for the chat client's sprite stage (the client is not part of this project): it places
// and paints sprites and hands clicks on them on, but does not animate or scale.
package ani;

import base.module.Server;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/** A Swing component that paints its sprites in layer order and sends their click functions. */
public class Stage extends JComponent {
    private final List<Sprite> sprites = new ArrayList<Sprite>();
    private final Map<String, Sprite> byId = new HashMap<String, Sprite>();
    private ActionListener actionListener;
    private long pausedUntil;
    private boolean clipOffscreen;
    private int added;
    Sprite hovered;
    Sprite pressed;

    public Stage(Server server, int width, int height, int maxSprites) {
        setSize(width, height);
        setOpaque(true);
        MouseAdapter mouse = new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                hover(e);
            }

            public void mouseDragged(MouseEvent e) {
                hover(e);
            }

            public void mouseExited(MouseEvent e) {
                hovered = null;
                Stage.this.repaint();
            }

            public void mousePressed(MouseEvent e) {
                pressed = hovered;
                Stage.this.repaint();
            }

            public void mouseReleased(MouseEvent e) {
                pressed = null;
                Stage.this.repaint();
            }

            public void mouseClicked(MouseEvent e) {
                Vector<Sprite> under = getSpritesAtWithSomeClick(e.getX(), e.getY());
                if (under.isEmpty()) {
                    return;
                }
                Sprite sprite = under.get(0);
                Point p = topLeft(sprite, 0);
                if (!sprite.click(e.getX() - p.x, e.getY() - p.y) && actionListener != null) {
                    actionListener.actionPerformed(new ActionEvent(sprite, ActionEvent.ACTION_PERFORMED,
                            String.valueOf(sprite.getClickFunction()), e.getModifiers()));
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Adds the sprite; one with the id of another replaces it. */
    public void addSprite(Sprite sprite) {
        if (sprite.getID() != null) {
            removeSprite(sprite.getID());
            byId.put(sprite.getID(), sprite);
        }
        sprite.order = added++;
        sprites.add(sprite);
        sprite.setStage(this);
        repaint();
    }

    public Sprite getSprite(String id) {
        return byId.get(id);
    }

    public void removeSprite(String id) {
        Sprite sprite = byId.get(id);
        if (sprite != null) {
            remove(sprite);
        }
    }

    /** A 0x0 sprite that others name as their parent. */
    public Sprite addGroup(String id) {
        return addGroup(id, null);
    }

    public Sprite addGroup(String id, String parentId) {
        Sprite group = new Sprite(0, id);
        group.setGroupID(parentId);
        addSprite(group);
        return group;
    }

    /** Removes the group sprite and its direct members. */
    public void removeSpritesOfGroup(String id) {
        for (Sprite sprite : new ArrayList<Sprite>(sprites)) {
            if (id.equals(sprite.groupId)) {
                remove(sprite);
            }
        }
        removeSprite(id);
    }

    /** Removes the group sprite and everything below it. */
    public void removeSpritesOfGroupRecursive(String id) {
        for (Sprite sprite : new ArrayList<Sprite>(sprites)) {
            if (id.equals(sprite.groupId)) {
                if (sprite.getID() != null) {
                    removeSpritesOfGroupRecursive(sprite.getID());
                } else {
                    remove(sprite);
                }
            }
        }
        removeSprite(id);
    }

    public void removeAll() {
        sprites.clear();
        byId.clear();
        hovered = null;
        pressed = null;
        repaint();
    }

    /**
     * Gives each sprite one step: the first one's centre at (x, y), each next one beside the one
     * before with gap pixels between their edges, to the right (direction 0) or to the left.
     */
    public void alignSprites(List<Sprite> list, int x, int y, int direction, int gap) {
        int center = x;
        for (int i = 0; i < list.size(); i++) {
            Sprite sprite = list.get(i);
            if (i > 0) {
                Sprite before = list.get(i - 1);
                int left = center - before.getWidth() / 2;
                int nextLeft = direction == 0 ? left + before.getWidth() + gap : left - gap - sprite.getWidth();
                center = nextLeft + sprite.getWidth() / 2;
            }
            sprite.addAnimationStep(new AnimationStep(center, y));
        }
    }

    public void alignSprites(List<Sprite> list, int x, int y, int direction, int gap, int duration) {
        alignSprites(list, x, y, direction, gap);
    }

    /** The shown sprites under the point that have a click function, topmost first. */
    public Vector<Sprite> getSpritesAtWithSomeClick(int x, int y) {
        Vector<Sprite> result = new Vector<Sprite>();
        List<Sprite> order = paintOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            Sprite sprite = order.get(i);
            Point p = topLeft(sprite, 0);
            if (p != null && sprite.onStage && sprite.getClickFunction() != null && !sprite.isClickThrough()
                    && sprite.hit(x - p.x, y - p.y)) {
                result.add(sprite);
            }
        }
        return result;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void pausePainting(int millis) {
        pausedUntil = System.currentTimeMillis() + millis;
    }

    public void resumePainting() {
        pausedUntil = 0;
        repaint();
    }

    public void forceSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
    }

    /** The stand-in never scales. */
    public void setScalingEnabled(boolean enabled) {
    }

    public void setDoubleBufferingEnabled(boolean enabled) {
        setDoubleBuffered(enabled);
    }

    public void setClipOffscreenSpritesEnabled(boolean enabled) {
        clipOffscreen = enabled;
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        if (System.currentTimeMillis() >= pausedUntil) {
            super.repaint(tm, x, y, width, height);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle area = new Rectangle(0, 0, getWidth(), getHeight());
        for (Sprite sprite : paintOrder()) {
            Point p = topLeft(sprite, 0);
            if (p == null) {
                continue;
            }
            boolean onStage = !clipOffscreen || area.intersects(
                    new Rectangle(p.x, p.y, Math.max(1, sprite.getWidth()), Math.max(1, sprite.getHeight())));
            if (onStage != sprite.onStage) {
                sprite.onStage = onStage;
                if (onStage) {
                    sprite.gotVisible();
                } else {
                    sprite.gotInvisible();
                }
            }
            if (onStage) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(p.x, p.y);
                try {
                    sprite.doPaint(new PaintContext(g2));
                } finally {
                    g2.dispose();
                }
            }
        }
    }

    /** Top-left of a placed and shown sprite, or null. */
    public Point getPosition(Sprite sprite) {
        return topLeft(sprite, 0);
    }

    Point topLeft(Sprite sprite, int depth) {
        if (sprite.place == null || sprite.place.hidden || depth > 64) {
            return null;
        }
        int x = 0;
        int y = 0;
        if (sprite.groupId != null) {
            Sprite parent = byId.get(sprite.groupId);
            Point p = parent == null ? null : topLeft(parent, depth + 1);
            if (p == null) {
                return null;
            }
            x = p.x + sprite.attachment.x(parent.getWidth());
            y = p.y + sprite.attachment.y(parent.getHeight());
        }
        return new Point(x + sprite.place.x - sprite.alignment.x(sprite.getWidth()),
                y + sprite.place.y - sprite.alignment.y(sprite.getHeight()));
    }

    private void remove(Sprite sprite) {
        sprites.remove(sprite);
        if (sprite.getID() != null && byId.get(sprite.getID()) == sprite) {
            byId.remove(sprite.getID());
        }
        if (hovered == sprite) {
            hovered = null;
        }
    }

    private List<Sprite> paintOrder() {
        List<Sprite> order = new ArrayList<Sprite>(sprites);
        order.sort(Comparator.comparingInt((Sprite s) -> s.layer).thenComparingInt(s -> s.order));
        return order;
    }

    private void hover(MouseEvent e) {
        Vector<Sprite> under = getSpritesAtWithSomeClick(e.getX(), e.getY());
        Sprite top = under.isEmpty() ? null : under.get(0);
        setCursor(top != null && top.cursor != null ? top.cursor : Cursor.getDefaultCursor());
        if (top != hovered) {
            hovered = top;
            repaint();
        }
    }
}
