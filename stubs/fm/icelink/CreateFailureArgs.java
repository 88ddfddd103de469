// Stand-in for IceLink's CreateFailureArgs: why an offer or answer could not be created.
package fm.icelink;

import org.json.JSONObject;

public class CreateFailureArgs {
    private final Exception exception;

    CreateFailureArgs(Exception exception) {
        this.exception = exception;
    }

    public String toJson() {
        return new JSONObject().put("exception", String.valueOf(exception)).toString();
    }
}
