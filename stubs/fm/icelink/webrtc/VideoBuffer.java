// Stand-in for IceLink's VideoBuffer: a video frame (size, planes, format). A BGR frame has one
// plane with stride width * 3. The reset flag asks the encoder for a key frame.
package fm.icelink.webrtc;

public class VideoBuffer {
    private final int width;
    private final int height;
    private final VideoPlane[] planes;
    final VideoFormat format;
    boolean resetKeyFrame;

    public VideoBuffer(int width, int height, VideoPlane[] planes, VideoFormat format) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.format = format;
    }

    public static int fourCCFromFormat(VideoFormat format) {
        String code = format.fourCC;
        return code.charAt(0) | code.charAt(1) << 8 | code.charAt(2) << 16 | code.charAt(3) << 24;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The stand-in's frames are never rotated. */
    public int getRotate() {
        return 0;
    }

    public VideoPlane[] getPlanes() {
        return planes;
    }

    public int getFourCC() {
        return fourCCFromFormat(format);
    }

    public boolean getResetKeyFrame() {
        return resetKeyFrame;
    }
}
