// Stand-in for IceLink's LinkDownArgs: why a link went down.
package fm.icelink;

public class LinkDownArgs {
    private final String reason;

    LinkDownArgs(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
