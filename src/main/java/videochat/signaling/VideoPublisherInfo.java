package videochat.signaling;

import base.module.Protocol;

/**
 * One entry of the chat server's publisher list, as seen by this user.
 */
public class VideoPublisherInfo {

    public enum VideoState {
        SHOW, BLOCKED
    }

    private final Long uid;
    private final String nick;
    private final VideoState videoState;
    private final float audioVolume;

    private VideoPublisherInfo(Long uid, String nick, VideoState videoState, float audioVolume) {
        this.uid = uid;
        this.nick = nick;
        this.videoState = videoState;
        this.audioVolume = audioVolume;
    }

    /**
     * Reads UID, NICK, VIDEO_BLOCK_BOOL and AUDIO_VOLUME; a missing block flag means SHOW and a
     * missing volume means 1.
     */
    public static VideoPublisherInfo fromProtocol(Protocol protocol) {
        Boolean blocked = protocol.getBoolean("VIDEO_BLOCK_BOOL");
        Float volume = protocol.getFloat("AUDIO_VOLUME");
        return new VideoPublisherInfo(protocol.getLong("UID"), protocol.getString("NICK"),
                Boolean.TRUE.equals(blocked) ? VideoState.BLOCKED : VideoState.SHOW,
                volume == null ? 1.0F : volume);
    }

    public static VideoPublisherInfo newMockEntry(Long uid) {
        return new VideoPublisherInfo(uid, String.valueOf(uid), VideoState.SHOW, 1.0F);
    }

    public Long getUid() {
        return uid;
    }

    public String getNick() {
        return nick;
    }

    public VideoState getVideoState() {
        return videoState;
    }

    public float getAudioVolume() {
        return audioVolume;
    }
}
