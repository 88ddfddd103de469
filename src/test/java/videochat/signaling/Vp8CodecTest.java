/*
 * Checks how Vp8Codec reacts to RTCP loss reports and how it recovers from lost RTP packets, with
 * one codec sending and a second one receiving. Each test instance installs a log provider that
 * collects every logged message, and steps() keeps only the quality and bitrate step lines, so the
 * tests can assert on the codec's adaptation decisions. @After puts a console provider back.
 * Frames come from a fixed 64x48 BGR image and go through encode, packetize, depacketize and
 * decode in that order.
 */
package videochat.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.ConsoleLogProvider;
import fm.Log;
import fm.LogLevel;
import fm.LogProvider;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoFormat;
import fm.icelink.webrtc.VideoPlane;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class Vp8CodecTest {

    private final Vp8Codec sender = new Vp8Codec();
    private final List<String> log = new CopyOnWriteArrayList<>();

    public Vp8CodecTest() {
        Log.setProvider(new LogProvider() {
            @Override
            public void log(LogLevel level, String message, Throwable error) {
                log.add(message);
            }
        });
    }

    @After
    public void restoreLog() {
        Log.setProvider(new ConsoleLogProvider(LogLevel.Warn));
    }

    private static VideoBuffer frame() {
        // Three bytes per pixel; i / 7 wraps when cast to byte, so the frame holds a repeating
        // gradient rather than one flat colour.
        byte[] bgr = new byte[64 * 48 * 3];
        for (int i = 0; i < bgr.length; i++) {
            bgr[i] = (byte) (i / 7);
        }
        return new VideoBuffer(64, 48, new VideoPlane[] {new VideoPlane(bgr, 0, 64 * 3, bgr.length)}, VideoFormat.BGR);
    }

    /**
     * One report packet holding count blocks, each with the same loss fraction.
     */
    private static RTCPPacket[] reports(double lost, int count) {
        RTCPReportBlock[] blocks = new RTCPReportBlock[count];
        for (int i = 0; i < count; i++) {
            blocks[i] = new RTCPReportBlock(lost, 0);
        }
        return new RTCPPacket[] {new RTCPReportPacket(blocks)};
    }

    private List<String> steps() {
        return log.stream().filter(m -> m.startsWith("Decreasing") || m.startsWith("Increasing")).collect(Collectors.toList());
    }

    /** Packetizes a frame and hands the packets to the receiver, leaving out the one at skip. */
    private static VideoBuffer transfer(Vp8Codec from, Vp8Codec to, int skip) {
        byte[] data = null;
        RTPPacket[] packets = from.packetize(from.encode(frame()));
        for (int i = 0; i < packets.length; i++) {
            if (i != skip) {
                // Only the result for the last packet handed over is kept; if it is null, no frame
                // is decoded.
                data = to.depacketize(packets[i]);
            }
        }
        return data == null ? null : to.decode(data);
    }

    @Test
    public void lossReportsStepQualityAndBitrateDownThenUp() {
        sender.encode(frame());

        // Five lossy blocks change nothing. The sixth lossy block, sent in a later packet, gives
        // one step down in quality and in bitrate, so the streak counts blocks across packets.
        sender.processRTCP(reports(0.1, 5));
        assertTrue(steps().isEmpty());
        sender.processRTCP(reports(0.1, 1));
        assertEquals(List.of("Decreasing VP8 encoder quality to 40%.", "Decreasing VP8 encoder bitrate to 256."), steps());

        // A lossless block ends the lossy streak; six in a row step back up.
        log.clear();
        sender.processRTCP(reports(0.1, 5));
        sender.processRTCP(reports(0, 6));
        assertEquals(List.of("Increasing VP8 encoder quality to 50%.", "Increasing VP8 encoder bitrate to 320."), steps());
    }

    @Test
    public void reportsBeforeTheFirstFrameAreIgnored() {
        // Twelve lossy blocks arrive before anything is encoded. If they counted, the one lossy
        // block after the first frame would complete a streak of six and a step would be logged.
        sender.processRTCP(reports(0.5, 12));
        sender.encode(frame());
        sender.processRTCP(reports(0.5, 1));

        assertTrue(steps().isEmpty());
    }

    @Test
    public void aSequenceGapDropsFramesUntilAPliForcesAKeyFrame() {
        Vp8Codec receiver = new Vp8Codec();
        // -1 matches no index, so every packet is delivered and the first frame decodes.
        assertNotNull(transfer(sender, receiver, -1));

        // A frame is lost; the next one shows the gap and is dropped, and so are frames until a
        // key frame comes.
        transfer(sender, receiver, 0);
        assertNull(transfer(sender, receiver, -1));
        assertTrue(receiver.decoderNeedsKeyFrame());
        assertNull(transfer(sender, receiver, -1));

        // A PLI makes the sender's next frame one the receiver can decode again, as the asserted
        // 64x48 size shows.
        sender.processRTCP(new RTCPPacket[] {new RTCPPliPacket()});
        VideoBuffer decoded = transfer(sender, receiver, -1);
        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());
    }
}
