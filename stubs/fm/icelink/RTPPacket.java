// Stand-in for IceLink's RTPPacket: payload, sequence number, timestamp and marker. On a link it
// travels as [0x80][marker bit | payload type 100][sequence: 2 bytes][timestamp: 4 bytes][payload].
package fm.icelink;

import java.nio.ByteBuffer;

public class RTPPacket {
    static final int PAYLOAD_TYPE = 100;

    private final byte[] payload;
    private final int sequenceNumber;
    private final long timestamp;
    private final boolean marker;

    public RTPPacket(byte[] payload, int sequenceNumber, long timestamp, boolean marker) {
        this.payload = payload;
        this.sequenceNumber = sequenceNumber & 0xffff;
        this.timestamp = timestamp & 0xffffffffL;
        this.marker = marker;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean getMarker() {
        return marker;
    }

    /**
     * The header written here is 8 bytes and carries no SSRC, unlike a standard RTP header, which
     * is 12 bytes.
     */
    byte[] toBytes() {
        return ByteBuffer.allocate(8 + payload.length).put((byte) 0x80)
                .put((byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE)).putShort((short) sequenceNumber)
                .putInt((int) timestamp).put(payload).array();
    }

    static RTPPacket parse(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        b.get();
        boolean marker = (b.get() & 0x80) != 0;
        int sequenceNumber = b.getShort() & 0xffff;
        long timestamp = b.getInt() & 0xffffffffL;
        byte[] payload = new byte[b.remaining()];
        b.get(payload);
        return new RTPPacket(payload, sequenceNumber, timestamp, marker);
    }
}
