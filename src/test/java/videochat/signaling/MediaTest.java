/*
 * End-to-end media tests. A picture of four coloured quadrants is written to a temporary file and
 * named by the camera system property, and the camera then delivers that picture. Connector A
 * joins as presenter, starts the camera and publishes. Connector B joins as viewer, subscribes,
 * and puts an observer on the render provider of the link it receives. Frames are checked by
 * sampling each quadrant's centre, both in A's preview and at B. Each test then ends the stream
 * and checks that frames stop and that B sees the stream removed.
 */
package videochat.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.icelink.LinkDownArgs;
import fm.icelink.webrtc.LinkExtensions;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import licode.LicodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import videochat.ui.LocalStreamWidget;
import videochat.ui.LocalVideoControlObserver;
import videochat.ui.VideoFrameListener;
import videochat.view.CustomVideoRenderProvider;
import videochat.view.IceLinkDisconnectTimerRemover;
import videochat.view.LocalMedia;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class MediaTest {

    /**
     * Quadrants go row by row: index q lies in column q % 2 and row q / 2.
     */
    private static final Color[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private File dir;
    private LicodeServer server;
    private LicodeConnector a;
    private LicodeConnector b;
    private final LocalMedia media = new LocalMedia();
    private final AtomicReference<Image> preview = new AtomicReference<>();
    private final AtomicReference<Image> received = new AtomicReference<>();
    private final AtomicInteger receivedCount = new AtomicInteger();
    /**
     * B's observer fills these queues, and the tests drain them with a 30-second poll.
     */
    private final BlockingQueue<StreamDescriptionInterface> mediaAvailable = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<StreamDescriptionInterface> removed = new ArrayBlockingQueue<>(4);

    private final LocalStreamWidget widget = new LocalStreamWidget() {
        public void onFrameDecoded(Image frame) {
            preview.set(frame);
        }

        public void setState(LocalWidgetState state) {
        }

        public void addControlObserver(LocalVideoControlObserver observer) {
        }

        public void addFrameListener(VideoFrameListener listener) {
        }

        public void dispose() {
        }
    };

    @Before
    public void setUp() throws Exception {
        System.setProperty("videochatNoSsl", "true");
        // The inactivity timer is turned off before any link exists, so links are not dropped
        // while a test waits.
        IceLinkDisconnectTimerRemover.install();
        dir = Files.createTempDirectory("mediatest").toFile();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int q = 0; q < 4; q++) {
            g.setColor(QUADRANTS[q]);
            // The 64 by 48 picture is split into 32 by 24 quadrants. For q = 3 the rectangle
            // starts at x 32, y 24, the bottom-right corner.
            g.fillRect(q % 2 * 32, q / 2 * 24, 32, 24);
        }
        g.dispose();
        File camera = new File(dir, "camera.png");
        ImageIO.write(image, "png", camera);
        System.setProperty("camera", camera.getPath());
    }

    @After
    public void tearDown() {
        media.stop(new SingleAction<String>());
        // Either connector may be null if a test failed before creating it.
        for (LicodeConnector c : new LicodeConnector[] {a, b}) {
            if (c != null) {
                c.disconnect();
            }
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty("camera");
        System.clearProperty("videochatNoSsl");
        // The directory must be emptied before delete can remove it.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released again on return.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms and fails after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private void join(LicodeConnector c, String user, String role, Observer observer) throws Exception {
        c.init();
        c.addObserver(observer);
        // The error callback does nothing, so a failed connect shows up as the kConnected wait
        // timing out.
        c.connect(VideoStreamToken.fromString(server.createToken("room", user, role, 0)), () -> { });
        await(user + " joining", () -> c.getState() == VideoConnectorInterface.State.kConnected);
    }

    /**
     * A joins, starts its camera and publishes; then B joins and subscribes the running stream from
     * the room's list (through Erizo its first frame is no key frame: a PLI must go back to A).
     */
    private StreamDescriptionInterface publishAndWatch(boolean p2p) throws Exception {
        // The p2p flag chooses a room where media goes between the clients, instead of a room the
        // server relays.
        server = new LicodeServer(freePort(), freePort(), p2p);
        server.start();
        a = new LicodeConnector();
        join(a, "a", "presenter", new Observer());
        BlockingQueue<String> started = new ArrayBlockingQueue<>(1);
        media.start(widget, new SingleAction<String>() {
            public void invoke(String error) {
                started.add(String.valueOf(error));
            }
        });
        // The action stores String.valueOf of its argument, so success arrives as the text null
        // and an error as its text.
        assertEquals("null", started.poll(30, TimeUnit.SECONDS));
        await("the preview", () -> preview.get() != null);
        assertPicture(preview.get());

        CountDownLatch published = new CountDownLatch(1);
        // Publishes with uid 7, which B later reads from the stream.
        a.publish(media, 7, published::countDown);
        assertTrue(published.await(30, TimeUnit.SECONDS));

        b = new LicodeConnector();
        join(b, "b", "viewer", new Observer() {
            public void onStreamAdded(StreamDescriptionInterface stream) {
                b.subscribe(stream);
            }

            public void onStreamMediaAvailable(StreamDescriptionInterface stream) {
                // The received link's render provider is a CustomVideoRenderProvider, so an
                // observer added here gets each decoded frame from A.
                CustomVideoRenderProvider provider =
                        (CustomVideoRenderProvider) LinkExtensions.getLocalVideoRenderProvider(stream.getLink());
                provider.addStreamObserver(frame -> {
                    received.set(frame);
                    receivedCount.incrementAndGet();
                });
                mediaAvailable.add(stream);
            }

            public void onStreamRemoved(StreamDescriptionInterface stream) {
                removed.add(stream);
            }
        });

        StreamDescriptionInterface stream = mediaAvailable.poll(30, TimeUnit.SECONDS);
        assertNotNull("B's link did not come up", stream);
        assertEquals(Long.valueOf(7), stream.getUid());
        // Several frames are awaited, not just the first, before the latest received frame is
        // checked.
        await("frames at B", () -> receivedCount.get() > 2);
        assertPicture(received.get());
        return stream;
    }

    /** The image shows the four quadrant colours (any size, small codec deviations allowed). */
    private static void assertPicture(Image frame) {
        BufferedImage image = (BufferedImage) frame;
        for (int q = 0; q < 4; q++) {
            // Samples each quadrant's centre. For q = 1 on a 64 by 48 frame, x = 64 * 3 / 4 = 48
            // and y = 48 * 1 / 4 = 12.
            int x = image.getWidth() * (q % 2 * 2 + 1) / 4;
            int y = image.getHeight() * (q / 2 * 2 + 1) / 4;
            Color seen = new Color(image.getRGB(x, y));
            Color want = QUADRANTS[q];
            // Each channel may differ from the drawn colour by less than 40, which leaves room for
            // video compression.
            assertTrue("quadrant " + q + ": " + seen, Math.abs(seen.getRed() - want.getRed()) < 40
                    && Math.abs(seen.getGreen() - want.getGreen()) < 40 && Math.abs(seen.getBlue() - want.getBlue()) < 40);
        }
    }

    /** Waits for the link to go down, then (a frame in flight aside) sees no more frames arrive. */
    private void assertFramesStop(CountDownLatch down) throws Exception {
        assertTrue("B's link did not go down", down.await(30, TimeUnit.SECONDS));
        // The 100 ms pause comes before the count is taken, and the count must then not change
        // during the next 300 ms.
        Thread.sleep(100);
        int count = receivedCount.get();
        Thread.sleep(300);
        assertEquals(count, receivedCount.get());
    }

    private static CountDownLatch downLatch(StreamDescriptionInterface stream) {
        CountDownLatch down = new CountDownLatch(1);
        stream.getLink().addOnDown(new SingleAction<LinkDownArgs>() {
            public void invoke(LinkDownArgs args) {
                down.countDown();
            }
        });
        return down;
    }

    @Test
    public void serverRoomRelaysTheCameraUntilUnsubscribeAndUnpublishEndTheStream() throws Exception {
        StreamDescriptionInterface stream = publishAndWatch(false);

        // Unsubscribing B alone must close B's link and stop its frames while A still publishes.
        b.unsubscribe(stream.getId());
        assertFramesStop(downLatch(stream));

        // Unpublishing then removes the stream at B, matched by id.
        a.unpublish();
        StreamDescriptionInterface gone = removed.poll(30, TimeUnit.SECONDS);
        assertNotNull("the stream did not end at B", gone);
        assertEquals(stream.getId(), gone.getId());
    }

    @Test
    public void p2pRoomCarriesTheCameraUntilUnpublishClosesThePeerLinksAndEndsTheStream() throws Exception {
        StreamDescriptionInterface stream = publishAndWatch(true);

        // The latch is made before unpublish, so the down event cannot come before its listener is
        // in place.
        CountDownLatch down = downLatch(stream);
        // In a p2p room, unpublishing A must close the peer link to B.
        a.unpublish();
        assertFramesStop(down);
        StreamDescriptionInterface gone = removed.poll(30, TimeUnit.SECONDS);
        assertNotNull("the stream did not end at B", gone);
        assertEquals(stream.getId(), gone.getId());
    }

    /** The room callbacks a test does not need do nothing. */
    private static class Observer implements VideoConnectorInterface.RoomObserver {
        public void onRoomConnected(Map<String, StreamDescriptionInterface> streams) {
        }

        public void onRoomDisconnected() {
        }

        public void onPublishAllowed() {
        }

        public void onStreamAdded(StreamDescriptionInterface stream) {
        }

        public void onStreamRemoved(StreamDescriptionInterface stream) {
        }

        public void onStreamMediaAvailable(StreamDescriptionInterface stream) {
        }

        public void onStreamData(String json, StreamDescriptionInterface stream) {
        }

        public void onRequestRefreshToken() {
        }
    }
}
