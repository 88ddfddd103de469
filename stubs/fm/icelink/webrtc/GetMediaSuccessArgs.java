// Stand-in for IceLink's GetMediaSuccessArgs: the local media obtained.
package fm.icelink.webrtc;

public class GetMediaSuccessArgs {
    private final LocalMediaStream localStream;

    GetMediaSuccessArgs(LocalMediaStream localStream) {
        this.localStream = localStream;
    }

    public LocalMediaStream getLocalStream() {
        return localStream;
    }
}
