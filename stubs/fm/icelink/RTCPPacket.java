// Stand-in for IceLink's RTCPPacket: base of the RTCP packets a link carries. On a link each
// travels as [0x81][RTCP packet type: 201 report, 206 PLI][body]; RTP packets never have 201 or
// 206 as their second byte.
package fm.icelink;

import java.nio.ByteBuffer;

public abstract class RTCPPacket {
    static final int REPORT = 201;
    static final int PLI = 206;

    abstract byte[] toBytes();

    static boolean isRTCP(byte[] data) {
        int type = data.length > 1 ? data[1] & 0xff : 0;
        return type == REPORT || type == PLI;
    }

    static RTCPPacket parse(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        b.get();
        if ((b.get() & 0xff) == PLI) {
            return new RTCPPliPacket();
        }
        RTCPReportBlock[] blocks = new RTCPReportBlock[b.remaining() / 8];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new RTCPReportBlock(b.getFloat(), b.getInt());
        }
        return new RTCPReportPacket(blocks);
    }
}
