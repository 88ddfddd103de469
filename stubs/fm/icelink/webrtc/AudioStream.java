// Stand-in for IceLink's AudioStream: the audio part of a link. The stand-in carries no audio; the
// registered codec factories are kept.
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Stream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioStream extends Stream {
    private static final Map<String, EmptyFunction<AudioCodec>> codecs = new ConcurrentHashMap<>();

    public AudioStream(LocalMediaStream localStream) {
    }

    public static void registerCodec(String name, int clockRate, int channels, EmptyFunction<AudioCodec> factory,
            boolean preferred) {
        codecs.put(name, factory);
    }
}
