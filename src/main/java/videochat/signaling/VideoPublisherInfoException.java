/*
 * Unchecked exception declaring no fields, constructors or methods.
 */
package videochat.signaling;

public class VideoPublisherInfoException extends RuntimeException {

}
