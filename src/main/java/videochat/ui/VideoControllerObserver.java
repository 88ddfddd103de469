/*
 * Callbacks to block, unblock, or toggle audio mute for a stream given by id.
 */
package videochat.ui;

public interface VideoControllerObserver
{
    void onUnblockStream(Long id);

    void onAudioMuteToggle(Long id);

    void onBlockStream(Long id);
}
