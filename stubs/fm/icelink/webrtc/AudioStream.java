// Stand-in for IceLink's AudioStream: the audio part of a link. The stand-in carries no audio, so
// registered codec factories are not kept.
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Stream;

public class AudioStream extends Stream {
    public AudioStream(LocalMediaStream localStream) {
    }

    public static void registerCodec(String name, int clockRate, int channels, EmptyFunction<AudioCodec> factory,
            boolean preferred) {
    }
}
