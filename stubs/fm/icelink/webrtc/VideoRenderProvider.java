// Stand-in for IceLink's VideoRenderProvider: receives the frames to show (own preview or decoded).
package fm.icelink.webrtc;

public abstract class VideoRenderProvider {
    public abstract void render(VideoBuffer frame);
}
