/*
 * Holds nothing but a nested unchecked exception type that adds no fields or methods to
 * RuntimeException.
 */
package videochat.view.arm;

public class VideoChatFrameStarter {

	/**
	 * Inside this class the simple name NullPointerException means this nested type, not
	 * java.lang.NullPointerException.
	 */
	public static class NullPointerException extends RuntimeException {
	}
}
