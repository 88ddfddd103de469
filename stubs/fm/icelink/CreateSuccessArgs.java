// Stand-in for IceLink's CreateSuccessArgs: the created offer or answer.
package fm.icelink;

import org.json.JSONObject;

public class CreateSuccessArgs {
    private final OfferAnswer offerAnswer;

    CreateSuccessArgs(OfferAnswer offerAnswer) {
        this.offerAnswer = offerAnswer;
    }

    public OfferAnswer getOfferAnswer() {
        return offerAnswer;
    }

    public String toJson() {
        return new JSONObject().put("offerAnswer", new JSONObject()
                .put("sdpMessage", offerAnswer.getSdpMessage()).put("isOffer", offerAnswer.isOffer())).toString();
    }
}
