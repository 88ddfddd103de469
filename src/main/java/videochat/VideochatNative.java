/*
 * Subclass adding nothing to what VideochatNativeIntern declares.
 */
package videochat;

public class VideochatNative extends VideochatNativeIntern {

}
