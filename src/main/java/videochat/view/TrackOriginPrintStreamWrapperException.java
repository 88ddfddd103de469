/*
 * Unchecked exception type with no members of its own.
 */
package videochat.view;

public class TrackOriginPrintStreamWrapperException extends RuntimeException {
}
