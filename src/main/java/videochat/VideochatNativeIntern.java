/*
 * Empty class with no fields or methods of its own.
 */
package videochat;

public class VideochatNativeIntern {

}
