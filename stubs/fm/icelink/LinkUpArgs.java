// Stand-in for IceLink's LinkUpArgs: the link that came up, named by its peer id.
package fm.icelink;

import org.json.JSONObject;

public class LinkUpArgs {
    private final String peerId;

    LinkUpArgs(String peerId) {
        this.peerId = peerId;
    }

    public String toJson() {
        return new JSONObject().put("peerId", peerId == null ? JSONObject.NULL : peerId).toString();
    }
}
