/*
 * Declares an unchecked exception type with no members of its own.
 */
package videochat.signaling;

public class SubscriptionIOException extends RuntimeException {
}
