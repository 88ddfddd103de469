// Stand-in for IceLink's RTCPReportPacket: a receiver report with its report blocks.
package fm.icelink;

import java.nio.ByteBuffer;

public class RTCPReportPacket extends RTCPPacket {
    private final RTCPReportBlock[] reportBlocks;

    public RTCPReportPacket(RTCPReportBlock[] reportBlocks) {
        this.reportBlocks = reportBlocks;
    }

    public RTCPReportBlock[] getReportBlocks() {
        return reportBlocks;
    }

    @Override
    byte[] toBytes() {
        // Each block is a float and an int, not RTCP's fixed-point fields.
        ByteBuffer b = ByteBuffer.allocate(2 + 8 * reportBlocks.length).put((byte) 0x81).put((byte) REPORT);
        for (RTCPReportBlock block : reportBlocks) {
            b.putFloat((float) block.getPercentLost()).putInt(block.getCumulativeNumberOfPacketsLost());
        }
        return b.array();
    }
}
