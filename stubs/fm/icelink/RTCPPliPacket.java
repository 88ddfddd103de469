// Stand-in for IceLink's RTCPPliPacket: a picture loss indication (the receiver needs a key frame).
package fm.icelink;

public class RTCPPliPacket extends RTCPPacket {
    @Override
    byte[] toBytes() {
        return new byte[] {(byte) 0x81, (byte) PLI};
    }
}
