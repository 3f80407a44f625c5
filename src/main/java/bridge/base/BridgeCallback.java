package bridge.base;

/**
 * Implemented by the host: receives a core event by name with the event's own values.
 */
public interface BridgeCallback {
    /**
     * Values come in the order and number the named event defines; args is empty when it carries
     * none.
     */
    void on(String event, Object... args);
}
