// Stand-in for IceLink's LayoutScale: how a frame is fitted into an area.
package fm.icelink.webrtc;

public enum LayoutScale {
    Contain
}
