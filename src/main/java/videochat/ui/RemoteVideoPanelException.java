/*
 * Unchecked exception type with no members of its own.
 */
package videochat.ui;

public class RemoteVideoPanelException extends RuntimeException {
}
