/*
 * Unchecked exception type that declares no members.
 */
package videochat.ui;

public class StatisticsFrameListenerException extends RuntimeException {
}
