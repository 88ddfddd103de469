// Stand-in for IceLink's Candidate: an address of a link as an SDP candidate attribute.
package fm.icelink;

import fm.NullableInteger;

public class Candidate {
    private NullableInteger sdpMediaIndex;
    private String sdpCandidateAttribute;

    public NullableInteger getSdpMediaIndex() {
        return sdpMediaIndex;
    }

    public void setSdpMediaIndex(NullableInteger index) {
        sdpMediaIndex = index;
    }

    public String getSdpCandidateAttribute() {
        return sdpCandidateAttribute;
    }

    public void setSdpCandidateAttribute(String attribute) {
        sdpCandidateAttribute = attribute;
    }
}
