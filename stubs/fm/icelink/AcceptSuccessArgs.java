// Stand-in for IceLink's AcceptSuccessArgs: the accepted remote description.
package fm.icelink;

import org.json.JSONObject;

public class AcceptSuccessArgs {
    private final OfferAnswer offerAnswer;

    AcceptSuccessArgs(OfferAnswer offerAnswer) {
        this.offerAnswer = offerAnswer;
    }

    public String toJson() {
        return new JSONObject().put("offerAnswer", new JSONObject()
                .put("sdpMessage", offerAnswer.getSdpMessage()).put("isOffer", offerAnswer.isOffer())).toString();
    }
}
