// Stand-in for IceLink's UnhandledExceptionArgs: an exception thrown by a handler of a link.
package fm.icelink;

public class UnhandledExceptionArgs {
    private final Exception exception;

    UnhandledExceptionArgs(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
