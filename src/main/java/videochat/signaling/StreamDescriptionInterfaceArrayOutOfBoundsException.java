/*
 * Unchecked exception type that declares no members of its own.
 */
package videochat.signaling;

public class StreamDescriptionInterfaceArrayOutOfBoundsException extends RuntimeException {

}
