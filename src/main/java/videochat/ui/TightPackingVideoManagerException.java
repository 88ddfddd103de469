/*
 * Unchecked exception type with no members.
 */
package videochat.ui;

public class TightPackingVideoManagerException extends RuntimeException {
}
