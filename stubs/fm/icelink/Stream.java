// Stand-in for IceLink's Stream: a media stream of a link. Link drives its media subclasses through
// the protected hooks below; they send through the link with sendRTP/sendRTCP.
package fm.icelink;

public abstract class Stream {
    private Link link;

    void attach(Link link) {
        this.link = link;
        linkInitialized(link);
    }

    /** Whether this stream sends video (the link's SDP then says sendrecv). */
    protected boolean sendsVideo() {
        return false;
    }

    protected void linkInitialized(Link link) {
    }

    protected void linkUp() {
    }

    protected void linkDown() {
    }

    protected void receiveRTP(RTPPacket packet) {
    }

    protected void receiveRTCP(RTCPPacket[] packets) {
    }

    protected final void sendRTP(RTPPacket packet) {
        link.write(packet.toBytes());
    }

    protected final void sendRTCP(RTCPPacket packet) {
        link.write(packet.toBytes());
    }
}
