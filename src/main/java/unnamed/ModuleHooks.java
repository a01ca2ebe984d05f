package unnamed;

/** Marks the client's modules; nothing calls through it. */
public interface ModuleHooks {
}
