// Stand-in for the chat client's channel (the client is not part of this project); a type only.
package base.module;

/** A chat channel; the module only hands it on. */
public class Channel {
}
