/*
 * Empty unchecked exception; only the default constructor exists.
 */
package videochat;

public class VideoChatResourcesException extends RuntimeException {

}
