// Stand-in for IceLink's AudioCodec: the stand-in carries no audio, so nothing is asked of it.
package fm.icelink.webrtc;

public abstract class AudioCodec {
}
