/*
 * Unchecked exception type that declares no members of its own.
 */
package videochat.ui;

public class LocalVideoPanelFailure extends RuntimeException {
}
