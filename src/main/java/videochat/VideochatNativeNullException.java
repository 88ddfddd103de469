/*
 * Bare unchecked exception; no fields, constructors or methods declared.
 */
package videochat;

public class VideochatNativeNullException extends RuntimeException {

}
