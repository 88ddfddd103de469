package videochat.ui;

/**
 * The panel of one remote publisher: shows its video and offers mute, block and profile.
 */
public interface RemoteStreamWidget extends VideoStreamObserver {

    enum VideoPanelState {
        STREAM_DISABLED, STREAM_STARTING, STREAM_RUNNING, STREAM_BLOCKED
    }

    void setPushToTalkIndicatorVisibility(boolean visible);

    void setAudioMuteState(boolean muted);

    void setVideoBlockState(boolean blocked);

    void addControllerObserver(VideoControllerObserver observer);

    void setState(VideoPanelState state);

    void addFrameListener(VideoFrameListener listener);
}
