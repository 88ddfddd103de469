/*
 * Holds nothing but a nested ParseException, an unchecked exception that adds no fields or
 * methods.
 */
package videochat.view.lin64;

public class VideoChatFrameStarter {

	/**
	 * It extends RuntimeException, so code that throws it needs no throws clause.
	 */
	public static class ParseException extends RuntimeException {
	}
}
