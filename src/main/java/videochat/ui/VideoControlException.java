/*
 * Unchecked exception that VideoControl's resize, move, press and release handlers catch and
 * ignore.
 */
package videochat.ui;

public class VideoControlException extends RuntimeException
{
}
