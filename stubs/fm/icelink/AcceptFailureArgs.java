// Stand-in for IceLink's AcceptFailureArgs: why a remote description was not accepted.
package fm.icelink;

import org.json.JSONObject;

public class AcceptFailureArgs {
    private final Exception exception;

    AcceptFailureArgs(Exception exception) {
        this.exception = exception;
    }

    public String toJson() {
        return new JSONObject().put("exception", String.valueOf(exception)).toString();
    }
}
