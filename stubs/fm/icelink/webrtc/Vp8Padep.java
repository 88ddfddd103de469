// Stand-in for IceLink's VP8 packetizer/depacketizer: splits an encoded frame into RTP payloads
// (first byte 0x10 on a frame's first packet, marker on its last) and reassembles them, flagging a
// sequence gap or a frame whose start was missed.
package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadLocalRandom;

public class Vp8Padep {
    private static final int MAX_PAYLOAD = 1200;
    private static final int START = 0x10;

    private int sequenceNumber = ThreadLocalRandom.current().nextInt(0x10000);
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int lastSequenceNumber = -1;
    private boolean frameStarted;
    private boolean frameDone = true;
    private boolean sequenceNumberingViolated;

    public RTPPacket[] packetize(byte[] data, int clockRate) {
        long timestamp = System.currentTimeMillis() * clockRate / 1000;
        int count = Math.max(1, (data.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
        RTPPacket[] packets = new RTPPacket[count];
        for (int i = 0; i < count; i++) {
            int from = i * MAX_PAYLOAD;
            int to = Math.min(data.length, from + MAX_PAYLOAD);
            byte[] payload = new byte[1 + to - from];
            payload[0] = (byte) (i == 0 ? START : 0);
            System.arraycopy(data, from, payload, 1, to - from);
            packets[i] = new RTPPacket(payload, sequenceNumber++, timestamp, i == count - 1);
        }
        return packets;
    }

    /** Returns the frame's bytes on its last (marker) packet, else null. */
    public byte[] depacketize(RTPPacket packet) {
        if (frameDone) {
            frame.reset();
            frameStarted = false;
            frameDone = false;
            sequenceNumberingViolated = false;
        }
        int sequence = packet.getSequenceNumber();
        if (lastSequenceNumber >= 0 && sequence != ((lastSequenceNumber + 1) & 0xffff)) {
            sequenceNumberingViolated = true;
        }
        lastSequenceNumber = sequence;
        byte[] payload = packet.getPayload();
        if (payload.length > 0 && (payload[0] & START) != 0) {
            frame.reset();
            frameStarted = true;
        } else if (!frameStarted) {
            sequenceNumberingViolated = true;
        }
        if (payload.length > 1) {
            frame.write(payload, 1, payload.length - 1);
        }
        if (!packet.getMarker()) {
            return null;
        }
        frameDone = true;
        return frame.toByteArray();
    }

    /** Whether the frame last returned by depacketize had a sequence gap or a missing start. */
    public boolean getSequenceNumberingViolated() {
        return sequenceNumberingViolated;
    }
}
