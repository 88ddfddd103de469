// Stand-in for IceLink's OfferAnswer: an SDP offer or answer.
package fm.icelink;

public class OfferAnswer {
    private String sdpMessage;
    private boolean isOffer;

    public String getSdpMessage() {
        return sdpMessage;
    }

    public void setSdpMessage(String sdp) {
        sdpMessage = sdp;
    }

    public void setIsOffer(boolean offer) {
        isOffer = offer;
    }

    /** The stand-in negotiates no roles: the tie breaker is not kept. */
    public void setTieBreaker(String tieBreaker) {
    }

    boolean isOffer() {
        return isOffer;
    }
}
