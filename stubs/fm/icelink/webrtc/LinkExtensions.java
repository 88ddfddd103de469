// Stand-in for IceLink's LinkExtensions: the media streams of a link (via its video stream).
package fm.icelink.webrtc;

import fm.icelink.Link;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkExtensions {
    private static final Map<Link, VideoStream> videoStreams = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(Link link, VideoStream stream) {
        videoStreams.put(link, stream);
    }

    /** The stream the remote side sends (its mute flags are honoured for received video). */
    public static MediaStream getRemoteStream(Link link) {
        VideoStream stream = videoStreams.get(link);
        return stream == null ? null : stream.getRemoteStream();
    }

    /** The render provider of the link's own local media stream. */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link) {
        VideoStream stream = videoStreams.get(link);
        return stream == null ? null : stream.getLocalVideoRenderProvider();
    }
}
