/*
 * Unchecked exception with no members or message constructor.
 */
package videochat;

public class VideochatNativeInternArrayOutOfBoundsException extends RuntimeException {

}
