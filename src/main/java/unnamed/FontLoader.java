package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

/** Fonts, colours and window helpers of the shop. */
public class FontLoader {
    /** Makes the shop logo a "reload" button that sends "/shop" again. */
    public static boolean logoReloadEnabled = true;

    private static final Map<String, Font> fonts = new HashMap<>();

    /** One cached font per style and size. */
    public static synchronized Font getFont(boolean bold, boolean italic, int size) {
        // Key such as "true,false,12"; the same style and size always return the same Font object.
        String key = bold + "," + italic + "," + size;
        Font font = fonts.get(key);
        if (font == null) {
            font = new Font(Font.SANS_SERIF, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
            fonts.put(key, font);
        }
        return font;
    }

    /** Reads a colour written "r,g,b". */
    public static Color parseColor(String rgb) {
        // Needs at least three integer parts from 0 to 255; fewer parts, non-numbers or
        // out-of-range values throw.
        String[] parts = rgb.split(",");
        return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()));
    }

    public static Toolkit getToolkit() {
        return Toolkit.getDefaultToolkit();
    }

    /** Shows the window, restores it from an icon and brings it to the front. */
    public static void bringToFront(Frame frame) {
        frame.setVisible(true);
        if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            // Clears only the ICONIFIED bit, so a maximized state survives the restore.
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        frame.toFront();
    }
}
