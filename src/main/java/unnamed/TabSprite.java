package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A tab or header button: a three-part background (left cap, stretched middle, right cap) behind its
 * caption. Its click function is its id, and its width follows from the caption, the margin, the
 * padding and the minimum width.
 */
public class TabSprite extends Sprite {
    private static KImage[] defaultNormal;
    private static KImage[] defaultActive;

    private final String caption;
    private final int margin;
    private final Color textColor;
    private final Font font;
    private final KImage[] normalImages;
    private final KImage[] activeImages;
    private final KImage[] hoverImages;
    private final Object data;
    private boolean active;
    private boolean subTab;
    private int minWidth;
    private int padding;
    private Color hoverColor;
    private Color activeColor;

    /** Loads the images of tabs that are given none; the first server's are kept. */
    public static void loadImages(Server server) {
        // Checks only defaultNormal because both arrays are always filled together.
        if (defaultNormal == null) {
            defaultNormal = new KImage[3];
            defaultActive = new KImage[3];
            String[] parts = { "l", "c", "r" };
            for (int i = 0; i < 3; i++) {
                // The "_i_" files are the normal look and the others the active look; l, c and r
                // are left cap, middle and right cap.
                defaultNormal[i] = server.getImage("pics/layout/tab-alpha-small_i_" + parts[i] + ".png");
                defaultActive[i] = server.getImage("pics/layout/tab-alpha-small_" + parts[i] + ".png");
            }
        }
    }

    public TabSprite(int layer, String id, String caption, int height, byte fontSize, boolean active, int margin,
            Color textColor, Font font, KImage[] normalImages, KImage[] activeImages, KImage[] hoverImages,
            Object data) {
        super(layer, id);
        this.caption = caption;
        this.height = height;
        this.active = active;
        this.margin = margin;
        this.textColor = textColor;
        this.font = font != null ? font : FontLoader.getFont(true, false, fontSize);
        this.normalImages = normalImages;
        this.activeImages = activeImages;
        this.hoverImages = hoverImages;
        this.data = data;
        // The id doubles as the click function, so a click hands over the tab's id.
        setClickFunction(id);
    }

    /** The normal images given, or null when the tab uses the default ones. */
    public KImage[] getImages() {
        return normalImages;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** The caption's colour while the pointer is over the tab. */
    public void setHoverColor(Color hoverColor) {
        this.hoverColor = hoverColor;
    }

    /** The caption's colour while the tab is active. */
    public void setActiveColor(Color activeColor) {
        this.activeColor = activeColor;
    }

    /** A sub tab shows its caption only, with no background. */
    public void setSubTab(boolean subTab) {
        this.subTab = subTab;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Repaints at once, because the background and the caption colour depend on active.
        repaint();
    }

    public Object getData() {
        return data;
    }

    /**
     * Overrides the stored width, so the width always follows the caption and the current
     * settings.
     */
    @Override
    public int getWidth() {
        int textWidth = FontLoader.getToolkit().getFontMetrics(font).stringWidth(caption);
        // E.g. caption 50 wide, margin 20 and padding 5 give max(minWidth, 80).
        return Math.max(minWidth, textWidth + margin + 2 * padding);
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        int width = getWidth();
        if (!subTab) {
            // Active wins over hover; a null set falls back to the defaults, with hover using the
            // active defaults.
            KImage[] images = active ? activeImages : isMouseOver() ? hoverImages : normalImages;
            if (images == null) {
                // The defaults stay null until loadImages has run.
                images = active || isMouseOver() ? defaultActive : defaultNormal;
            }
            // A throwaway sprite that reuses the three-part drawing at the tab's current size.
            new ThreePartBackgroundSprite(0, null, images, width, height).doPaint(context);
        }
        Color color = textColor;
        // The active colour wins over the hover colour; each falls back to textColor when unset.
        if (active && activeColor != null) {
            color = activeColor;
        } else if (isMouseOver() && hoverColor != null) {
            color = hoverColor;
        }
        GraphicsHelper.setAntialiasing(g, true);
        g.setFont(font);
        g.setColor(color);
        FontMetrics metrics = g.getFontMetrics();
        // Centred the same way as ButtonSprite's text, but without an offset.
        g.drawString(caption, (width - metrics.stringWidth(caption)) / 2,
                (height + metrics.getAscent() - metrics.getDescent()) / 2);
    }
}
