// Stand-in for IceLink's VideoStream: the video part of a link, with a codec of its own from the
// registered VP8 factory. Sending: each camera frame of the local stream is encoded (the first after
// the link came up marked for a key frame), packetized and written. Receiving: packets are
// depacketized and decoded, frames rendered into the local stream's render provider unless the
// remote stream's video is muted, and a PLI is sent while the decoder needs a key frame. Received
// RTCP goes to the codec.
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class VideoStream extends Stream {
    private static final Map<String, EmptyFunction<VideoCodec>> codecs = new ConcurrentHashMap<>();

    private final LocalMediaStream localStream;
    private final MediaStream remoteStream = new MediaStream();
    private final Consumer<VideoBuffer> frameSender = this::sendFrame;
    private VideoCodec codec;
    private volatile boolean resetKeyFrame;

    public VideoStream(LocalMediaStream localStream) {
        this.localStream = localStream;
    }

    public static void registerCodec(String name, EmptyFunction<VideoCodec> factory, boolean preferred) {
        codecs.put(name, factory);
    }

    MediaStream getRemoteStream() {
        return remoteStream;
    }

    VideoRenderProvider getLocalVideoRenderProvider() {
        return localStream == null ? null : localStream.getVideoRenderProvider();
    }

    @Override
    protected boolean sendsVideo() {
        return localStream != null && localStream.hasVideo();
    }

    @Override
    protected void linkInitialized(Link link) {
        LinkExtensions.register(link, this);
        EmptyFunction<VideoCodec> factory = codecs.get("VP8");
        codec = factory == null ? null : factory.invoke();
    }

    @Override
    protected void linkUp() {
        resetKeyFrame = true;
        if (codec != null && sendsVideo()) {
            localStream.addFrameListener(frameSender);
        }
    }

    @Override
    protected void linkDown() {
        if (localStream != null) {
            localStream.removeFrameListener(frameSender);
        }
        if (codec != null) {
            synchronized (codec) {
                codec.destroy();
            }
        }
    }

    private void sendFrame(VideoBuffer frame) {
        if (resetKeyFrame) {
            resetKeyFrame = false;
            frame = new VideoBuffer(frame.getWidth(), frame.getHeight(), frame.getPlanes(), frame.format);
            frame.resetKeyFrame = true;
        }
        RTPPacket[] packets;
        synchronized (codec) {
            byte[] encoded = codec.encode(frame);
            packets = encoded == null ? null : codec.packetize(encoded);
        }
        if (packets != null) {
            for (RTPPacket packet : packets) {
                sendRTP(packet);
            }
        }
    }

    @Override
    protected void receiveRTP(RTPPacket packet) {
        if (codec == null) {
            return;
        }
        VideoBuffer frame;
        boolean needsKeyFrame;
        synchronized (codec) {
            byte[] encoded = codec.depacketize(packet);
            if (encoded == null) {
                return;
            }
            frame = codec.decode(encoded);
            needsKeyFrame = codec.decoderNeedsKeyFrame();
        }
        if (needsKeyFrame) {
            sendRTCP(new RTCPPliPacket());
        }
        VideoRenderProvider provider = getLocalVideoRenderProvider();
        if (frame != null && provider != null && !remoteStream.isVideoMuted()) {
            provider.render(frame);
        }
    }

    @Override
    protected void receiveRTCP(RTCPPacket[] packets) {
        if (codec != null) {
            synchronized (codec) {
                codec.processRTCP(packets);
            }
        }
    }
}
