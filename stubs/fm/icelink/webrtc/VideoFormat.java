// Stand-in for IceLink's VideoFormat: the pixel formats of video buffers (the stand-in uses BGR).
package fm.icelink.webrtc;

public enum VideoFormat {
    BGR("24BG");

    final String fourCC;

    VideoFormat(String fourCC) {
        this.fourCC = fourCC;
    }
}
