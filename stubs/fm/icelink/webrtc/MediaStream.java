// Stand-in for IceLink's MediaStream: audio and video mute flags of a local or remote stream.
package fm.icelink.webrtc;

public class MediaStream {
    private volatile boolean audioMuted;
    private volatile boolean videoMuted;

    MediaStream() {
    }

    public void muteAudio() {
        audioMuted = true;
    }

    public void unmuteAudio() {
        audioMuted = false;
    }

    public void muteVideo() {
        videoMuted = true;
    }

    public void unmuteVideo() {
        videoMuted = false;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }
}
