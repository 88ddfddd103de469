// Stand-in for the jvpx native VP8 encoder (no real VP8 here): a frame is its size, format, a
// key-frame mark and the planes, deflated at a level from the quality (0..1 gives level 1..9). The
// first frame and forced frames are key frames; the others are full frames too, marked non-key.
package jvpx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Encoder {
    static final int MAGIC = 0x4a565058;

    private double quality = 0.5;
    private int bitrate = 320;
    private boolean forceKeyFrame = true;

    public double getQuality() {
        return quality;
    }

    public void setQuality(double quality) {
        this.quality = quality;
    }

    /** Kept only: the stand-in's frame size does not depend on it. */
    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setForceKeyFrame(boolean force) {
        forceKeyFrame = force;
    }

    /** The rotation is not applied. */
    public byte[] encode(int width, int height, int rotate, byte[][] planes, int[] strides, int[] indexes,
            int[] lengths, int fourCC) {
        boolean keyFrame = forceKeyFrame;
        forceKeyFrame = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(1 + (int) Math.round(Math.max(0, Math.min(1, quality)) * 8));
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeBoolean(keyFrame);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(fourCC);
            out.writeByte(planes.length);
            for (int i = 0; i < planes.length; i++) {
                out.writeInt(strides[i]);
                out.writeInt(lengths[i]);
            }
            DeflaterOutputStream z = new DeflaterOutputStream(out, deflater);
            for (int i = 0; i < planes.length; i++) {
                z.write(planes[i], indexes[i], lengths[i]);
            }
            z.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deflater.end();
        }
        return bytes.toByteArray();
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
