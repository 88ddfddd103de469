/*
 * Empty RuntimeException subclass with only the default constructor.
 */
package videochat.signaling;

public class VideoConnectorInterfaceException extends RuntimeException {

}
