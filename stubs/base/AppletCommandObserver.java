// Stand-in for the chat client's command observer interface (the client is not part of this project).
package base;

import java.awt.Frame;

/** Gets the "/command" lines that the client hands to a module. */
public interface AppletCommandObserver {
    boolean handle(String cmd1, String cmd2, String cmd3, Frame frame, String s);
}
