// Stand-in for IceLink's OfferAnswer: an SDP offer or answer.
package fm.icelink;

public class OfferAnswer {
    private String sdpMessage;
    private boolean isOffer;
    private String tieBreaker;

    public String getSdpMessage() {
        return sdpMessage;
    }

    public void setSdpMessage(String sdp) {
        sdpMessage = sdp;
    }

    public void setIsOffer(boolean offer) {
        isOffer = offer;
    }

    public void setTieBreaker(String tieBreaker) {
        this.tieBreaker = tieBreaker;
    }

    boolean isOffer() {
        return isOffer;
    }
}
