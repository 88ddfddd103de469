package videochat.signaling;

import fm.icelink.Link;

import org.json.JSONObject;

/**
 * One stream of a video room, local or remote, with the link that carries its media.
 */
public interface StreamDescriptionInterface {

    /**
     * Hands a signaling message of this stream's link to the server.
     */
    interface StreamSender {
        void sendMessage(Object message);
    }

    String getId();

    Long getUid();

    boolean isLocal();

    JSONObject toJson();

    Link getLink();

    void createConnection(StreamSender sender);

    void createPeerReceptor();

    void processSignalingMessage(Object msg);

    void processSignalingMessagePeer(String peerId, Object msg);

    void setAudioActive(boolean active);

    void toggleAudio();

    boolean isAudioActive();
}
