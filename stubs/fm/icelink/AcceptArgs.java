// Stand-in for IceLink's AcceptArgs: the remote offer or answer and the callbacks of Link.accept.
package fm.icelink;

import fm.SingleAction;

public class AcceptArgs {
    final OfferAnswer offerAnswer;
    SingleAction<AcceptSuccessArgs> onSuccess;
    SingleAction<AcceptFailureArgs> onFailure;
    SingleAction<AcceptCompleteArgs> onComplete;

    public AcceptArgs(OfferAnswer offerAnswer) {
        this.offerAnswer = offerAnswer;
    }

    public void setOnSuccess(SingleAction<AcceptSuccessArgs> action) {
        onSuccess = action;
    }

    public void setOnFailure(SingleAction<AcceptFailureArgs> action) {
        onFailure = action;
    }

    public void setOnComplete(SingleAction<AcceptCompleteArgs> action) {
        onComplete = action;
    }
}
