// Stand-in for the chat client's module interface (the client is not part of this project).
package base.module;

import java.util.Hashtable;

/** What the client calls on a module it has loaded. */
public interface Module {
    boolean init(String name, Server server, Channel channel, Protocol protocol, Hashtable options);

    void treat(Protocol protocol);

    void setConnected(boolean connected);
}
