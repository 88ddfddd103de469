/*
 * Declares an unchecked exception that LicodeConnector catches and silently discards in many
 * callbacks.
 */
package videochat.signaling;

public class ConnectorFailure extends RuntimeException {
}
