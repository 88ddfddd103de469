// Stand-in for IceLink's LinkCandidateArgs: a local candidate of a link.
package fm.icelink;

import org.json.JSONObject;

public class LinkCandidateArgs {
    private final Candidate candidate;

    LinkCandidateArgs(Candidate candidate) {
        this.candidate = candidate;
    }

    public Candidate getCandidate() {
        return candidate;
    }

    public String toJson() {
        return new JSONObject().put("candidate", candidate.getSdpCandidateAttribute())
                .put("sdpMediaIndex", String.valueOf(candidate.getSdpMediaIndex())).toString();
    }
}
