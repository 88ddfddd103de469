// Stand-in for IceLink's VideoPlane: one plane of a frame, `length` bytes from `index` in `data`,
// `stride` bytes per row.
package fm.icelink.webrtc;

public class VideoPlane {
    private final byte[] data;
    private final int index;
    private final int stride;
    private final int length;

    public VideoPlane(byte[] data, int index, int stride, int length) {
        this.data = data;
        this.index = index;
        this.stride = stride;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public int getStride() {
        return stride;
    }

    public int getLength() {
        return length;
    }
}
