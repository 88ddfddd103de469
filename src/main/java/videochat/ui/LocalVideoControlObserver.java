/*
 * Receives start and stop clicks plus Ctrl push-to-talk press and release.
 */
package videochat.ui;

public interface LocalVideoControlObserver {
    void onStartStream();
    void onStopStream();
    void onPushToTalkPressed();
    void onPushToTalkReleased();
}
