// Stand-in for the old socket.io Java client's SocketIOException: a failed connection.
package io.socket;

public class SocketIOException extends Exception {
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
