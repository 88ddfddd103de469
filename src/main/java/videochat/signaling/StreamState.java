package videochat.signaling;

/**
 * Life cycle of a stream description.
 */
public enum StreamState {
    UNKNOWN, CLOSING, DESTROYED, BLOCKED
}
