package videochat.signaling;

/**
 * Unchecked exception declaring nothing beyond RuntimeException.
 */
public class VideoStreamTokenArrayOutOfBoundsException extends RuntimeException {

}
