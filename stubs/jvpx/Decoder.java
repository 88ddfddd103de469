// Stand-in for the jvpx native VP8 decoder: unpacks what the Encoder stand-in packed. It refuses
// bad data, another pixel format than asked for, and non-key frames while it needs a key frame
// (from the start, or when told); a key frame clears the need.
package jvpx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class Decoder {
    private boolean needsKeyFrame = true;

    public boolean getNeedsKeyFrame() {
        return needsKeyFrame;
    }

    public void setNeedsKeyFrame(boolean needs) {
        needsKeyFrame = needs;
    }

    public boolean decode(byte[] data, int[] width, int[] height, int[] numPlanes, byte[][] planeData,
            int[] planeIndexes, int[] planeStrides, int[] planeLengths, int fourCC) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != Encoder.MAGIC) {
                return false;
            }
            boolean keyFrame = in.readBoolean();
            int w = in.readInt();
            int h = in.readInt();
            int format = in.readInt();
            int n = in.readUnsignedByte();
            if (format != fourCC || n > planeData.length || needsKeyFrame && !keyFrame) {
                return false;
            }
            int[] strides = new int[n];
            byte[][] planes = new byte[n][];
            for (int i = 0; i < n; i++) {
                strides[i] = in.readInt();
                planes[i] = new byte[in.readInt()];
            }
            DataInputStream z = new DataInputStream(new InflaterInputStream(in));
            for (byte[] plane : planes) {
                z.readFully(plane);
            }
            width[0] = w;
            height[0] = h;
            numPlanes[0] = n;
            for (int i = 0; i < n; i++) {
                planeData[i] = planes[i];
                planeIndexes[i] = 0;
                planeStrides[i] = strides[i];
                planeLengths[i] = planes[i].length;
            }
            if (keyFrame) {
                needsKeyFrame = false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
