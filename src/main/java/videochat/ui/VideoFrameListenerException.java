/*
 * Unchecked exception type with no fields, constructors or methods of its own.
 */
package videochat.ui;

public class VideoFrameListenerException extends RuntimeException
{
}
