// Stand-in for the chat client's server link interface (the client is not part of this project).
package base.module;

import base.AppletCommandObserver;
import base.KImage;

/** What a module may ask of the client's connection to the chat server. */
public interface Server {
    KImage getImage(String path);

    String getNick();

    ProtocolTranscoder getProtocolTranscoder();

    void put(Protocol protocol);

    void send(Channel channel, String text);

    void reconnect(Object source);

    boolean isConnectedAndConfirmed();

    void addAppletCommandObserver(String command, AppletCommandObserver observer);
}
