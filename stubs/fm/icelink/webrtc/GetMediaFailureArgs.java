// Stand-in for IceLink's GetMediaFailureArgs: why local media could not be obtained.
package fm.icelink.webrtc;

public class GetMediaFailureArgs {
    private final Exception exception;

    GetMediaFailureArgs(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
