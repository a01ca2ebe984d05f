/*
 * Keeps a shared list of open windows, and gives each registered window a listener that removes it
 * once it is closed.
 */
package unnamed;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/** Keeps the client's open windows; a window leaves when it is disposed. */
public class WindowRegistry {
    private static final List<Window> windows = new ArrayList<>();

    public static synchronized void register(final Window window) {
        windows.add(window);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Locks the class as register does, so a removal on the event thread never
                // overlaps an add.
                synchronized (WindowRegistry.class) {
                    windows.remove(window);
                }
            }
        });
    }
}
