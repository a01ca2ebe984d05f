// Host example: a stand-in for the chat client that loads the module (the client is not part of
// this project). It does the client's part and no more.
package host;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

/**
 * Starts itemshop.ItemShopModule as the client does, then reads protocol lines, one JSON object a
 * line, from the file named as its argument and then from standard input, and hands each to the
 * module. Host events: "disconnect", "connect", "closeall" and "nick NAME" (another user logs in).
 * What the module puts or sends is printed by the GroupChat. The end of standard input ends it.
 */
public class ShopHost {
    public static void main(String[] args) throws Exception {
        GroupChat server = new GroupChat("Gast");
        Module module = new itemshop.ItemShopModule();
        server.setModule(module);
        SwingUtilities.invokeAndWait(() -> module.init("ItemShop", server, new Channel(), null, new Hashtable()));
        if (args.length > 0) {
            feed(server, module, new FileReader(args[0]));
        }
        feed(server, module, new InputStreamReader(System.in));
        System.exit(0);
    }

    private static void feed(GroupChat server, Module module, Reader source) throws Exception {
        try (BufferedReader in = new BufferedReader(source)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String event = line.trim();
                if (event.isEmpty()) {
                    continue;
                }
                try {
                    SwingUtilities.invokeAndWait(() -> handle(server, module, event));
                } catch (InvocationTargetException e) {
                    System.err.println("not handled: " + event + ": " + e.getCause());
                }
            }
        } catch (IOException e) {
            System.err.println("reading: " + e.getMessage());
        }
    }

    private static void handle(GroupChat server, Module module, String event) {
        if (event.equals("disconnect") || event.equals("connect")) {
            server.setConnected(event.equals("connect"));
        } else if (event.equals("closeall")) {
            GroupChat.propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", false, true);
        } else if (event.startsWith("nick ")) {
            server.setNick(event.substring(5).trim());
        } else {
            Protocol protocol = server.getProtocolTranscoder().read(event);
            module.treat(protocol);
        }
    }
}
