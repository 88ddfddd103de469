// Stand-in for IceLink's VideoCodec: what a link needs of a video codec (encode and packetize on
// the sending side, depacketize and decode on the receiving side, RTCP feedback to the encoder).
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

public abstract class VideoCodec {
    public abstract byte[] encode(VideoBuffer frame);

    public abstract VideoBuffer decode(byte[] encodedFrame);

    public abstract boolean decoderNeedsKeyFrame();

    public abstract RTPPacket[] packetize(byte[] encodedFrame);

    public abstract byte[] depacketize(RTPPacket packet);

    public abstract void processRTCP(RTCPPacket[] packets);

    public abstract void destroy();

    public int getClockRate() {
        return 90000;
    }
}
