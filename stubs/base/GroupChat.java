// Stand-in for the chat client's server link (the client is not part of this project): no server is
// reached. What the module puts or sends is printed to standard output and kept in `output`.
package base;

import ani.Stage;

import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.ProtocolTranscoder;
import base.module.Server;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The client's link to the chat server, as the module sees it. */
public class GroupChat implements Server {
    /** The client fires "CLOSE_ALL_WINDOWS" on it. */
    public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);
    public static final Hints hints = new Hints();

    /** Every "PUT <protocol>" and "SEND <text>" line, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, AppletCommandObserver> observers = new HashMap<String, AppletCommandObserver>();

    private final Map<String, KImage> images = new HashMap<String, KImage>();
    private final ProtocolTranscoder transcoder = new ProtocolTranscoder();
    private String nick;
    private boolean connected = true;
    private Module module;

    public GroupChat(String nick) {
        this.nick = nick;
    }

    public static void debug(String text) {
        System.err.println(text);
    }

    /** Every path gives one blank 16x16 placeholder; the client's art is not here. */
    public synchronized KImage getImage(String path) {
        KImage image = images.get(path);
        if (image == null) {
            image = KImage.create(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), path);
            images.put(path, image);
        }
        return image;
    }

    public String getNick() {
        return nick;
    }

    /** Another user logs in on this link. */
    public void setNick(String nick) {
        this.nick = nick;
    }

    public ProtocolTranscoder getProtocolTranscoder() {
        return transcoder;
    }

    public void put(Protocol protocol) {
        print("PUT " + transcoder.write(protocol));
    }

    public void send(Channel channel, String text) {
        print("SEND " + text);
    }

    public void reconnect(Object source) {
        setConnected(true);
    }

    public boolean isConnectedAndConfirmed() {
        return connected;
    }

    public void addAppletCommandObserver(String command, AppletCommandObserver observer) {
        observers.put(command, observer);
    }

    /** The module that the host tells when the link is lost or back. */
    public void setModule(Module module) {
        this.module = module;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (module != null) {
            module.setConnected(connected);
        }
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** The hints the client shows once. */
    public static class Hints {
        public final Hint minutesLeft = new Hint("minutesLeft");
        public final Hint secondsLeft = new Hint("secondsLeft");
    }

    public static class Hint {
        private final String name;
        private boolean shown;

        Hint(String name) {
            this.name = name;
        }

        public synchronized void show(Stage stage) {
            if (!shown) {
                shown = true;
                System.out.println("HINT " + name);
            }
        }
    }
}
