package videochat.ui;

/**
 * The user's own video panel: shows the camera preview and offers start, stop and push-to-talk.
 */
public interface LocalStreamWidget extends VideoStreamObserver {

    enum LocalWidgetState {
        STREAM_DISABLED, STREAM_STARTING, STREAM_RUNNING
    }

    void setState(LocalWidgetState state);

    void addControlObserver(LocalVideoControlObserver observer);

    void addFrameListener(VideoFrameListener listener);

    /** Releases what the widget holds outside itself (the push-to-talk key) once it is discarded. */
    void dispose();
}
