/*
 * Unchecked exception that Vp8Codec catches and turns into null or false.
 */
package videochat.signaling;

public class Vp8CodecFailure extends RuntimeException {
}
