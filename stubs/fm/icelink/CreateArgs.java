// Stand-in for IceLink's CreateArgs: callbacks of Link.createOffer/createAnswer.
package fm.icelink;

import fm.SingleAction;

public class CreateArgs {
    SingleAction<CreateSuccessArgs> onSuccess;
    SingleAction<CreateFailureArgs> onFailure;
    SingleAction<CreateCompleteArgs> onComplete;

    public void setOnSuccess(SingleAction<CreateSuccessArgs> action) {
        onSuccess = action;
    }

    public void setOnFailure(SingleAction<CreateFailureArgs> action) {
        onFailure = action;
    }

    public void setOnComplete(SingleAction<CreateCompleteArgs> action) {
        onComplete = action;
    }
}
