/*
 * Unchecked exception type declaring no members.
 */
package videochat.ui;

public class VideoChatContainerException extends RuntimeException {
}
