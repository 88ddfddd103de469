/*
 * Wraps the IceLink local media stream. start requests the media and installs a render provider
 * that forwards the camera's frames to the widget. It then stores the stream, mutes it and reports
 * through the action. The field is volatile, and every other method copies it into a local before
 * use, so a concurrent stop cannot null it between the check and the call.
 */
package videochat.view;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaFailureArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.UserMedia;
import fm.icelink.webrtc.VideoRenderProvider;

import videochat.ui.LocalStreamWidget;

/**
 * The user's own camera and microphone. The camera's frames are shown in the local widget, and
 * the microphone stays muted except while push-to-talk is held.
 */
public class LocalMedia {

    private volatile LocalMediaStream media;

    /**
     * The action gets null once the media runs, or the error text when it cannot start.
     */
    public void start(final LocalStreamWidget widget, final SingleAction<String> done) {
        UserMedia.getMedia(new GetMediaArgs(true, true) {
            {
                // The library calls this factory for the preview renderer, so the widget receives
                // the camera's own frames.
                setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
                    @Override
                    public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args) {
                        CustomVideoRenderProvider provider = new CustomVideoRenderProvider();
                        provider.addStreamObserver(widget);
                        return provider;
                    }
                });
                setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
                    @Override
                    public void invoke(GetMediaSuccessArgs e) {
                        media = e.getLocalStream();
                        // The stream is muted at once, and audio goes out only after unmuteAudio.
                        media.muteAudio();
                        done.invoke(null);
                    }
                });
                setOnFailure(new SingleAction<GetMediaFailureArgs>() {
                    @Override
                    public void invoke(GetMediaFailureArgs e) {
                        // String.valueOf turns a null exception into the text null, so the action
                        // still gets a non-null argument on failure.
                        done.invoke(String.valueOf(e.getException()));
                    }
                });
            }
        });
    }

    public void stop(SingleAction<String> done) {
        // The field is cleared before stopping, so a mute call made meanwhile finds no stream.
        // stop with no stream still reports done.
        LocalMediaStream stopped = media;
        media = null;
        if (stopped != null) {
            stopped.stop();
        }
        done.invoke(null);
    }

    public void muteAudio() {
        LocalMediaStream current = media;
        if (current != null) {
            current.muteAudio();
        }
    }

    public void unmuteAudio() {
        LocalMediaStream current = media;
        if (current != null) {
            current.unmuteAudio();
        }
    }

    public LocalMediaStream getMedia() {
        return media;
    }
}
