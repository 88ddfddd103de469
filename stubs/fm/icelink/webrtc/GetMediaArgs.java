// Stand-in for IceLink's GetMediaArgs: what UserMedia.getMedia is asked for (audio is never
// carried by the stand-in, so only the video wish is kept), and its callbacks.
package fm.icelink.webrtc;

import fm.SingleAction;
import fm.SingleFunction;

public class GetMediaArgs {
    final boolean video;
    SingleAction<GetMediaSuccessArgs> onSuccess;
    SingleAction<GetMediaFailureArgs> onFailure;
    SingleAction<GetMediaCompleteArgs> onComplete;
    SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> createVideoRenderProvider;

    public GetMediaArgs(boolean audio, boolean video) {
        this.video = video;
    }

    public void setOnSuccess(SingleAction<GetMediaSuccessArgs> action) {
        onSuccess = action;
    }

    public void setOnFailure(SingleAction<GetMediaFailureArgs> action) {
        onFailure = action;
    }

    public void setOnComplete(SingleAction<GetMediaCompleteArgs> action) {
        onComplete = action;
    }

    public void setCreateVideoRenderProvider(SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> factory) {
        createVideoRenderProvider = factory;
    }
}
