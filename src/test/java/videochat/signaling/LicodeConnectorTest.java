/*
 * Integration tests that start a LicodeServer on free ports and drive real LicodeConnector
 * instances against it. Each test records room callbacks and raw socket events in one Observer
 * queue and awaits them by name, for up to 30 seconds each. setUp sets videochatNoSsl so the
 * connectors use plain connections. tearDown disconnects each connector, stops each camera and
 * stops the server on a background thread.
 */
package videochat.signaling;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;
import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.awt.Image;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import licode.LicodeServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import videochat.signaling.VideoConnectorInterface.State;
import videochat.ui.LocalStreamWidget;
import videochat.ui.LocalVideoControlObserver;
import videochat.ui.VideoFrameListener;
import videochat.view.LocalMedia;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class LicodeConnectorTest {
    /**
     * Every connector and camera a test creates is listed here, so tearDown can close them all.
     */
    private final List<LicodeConnector> connectors = new ArrayList<>();
    private final List<LocalMedia> media = new ArrayList<>();
    private LicodeServer server;
    private int httpPort;

    /** Records room and socket events in arrival order. */
    static class Observer implements VideoConnectorInterface.RoomObserver, IOCallback {
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

        void add(String name, Object arg) {
            events.add(new Object[] {name, arg});
        }

        /** The argument of the next event of that name (earlier other events are dropped). */
        Object await(String name) throws InterruptedException {
            // Events of other names are consumed and lost, so a test must await events in the
            // order they arrive. A poll that returns null after 30 seconds ends the loop and
            // fails.
            for (Object[] e; (e = events.poll(30, SECONDS)) != null;) {
                if (e[0].equals(name)) {
                    return e[1];
                }
            }
            throw new AssertionError("no " + name);
        }

        public void onRoomConnected(Map<String, StreamDescriptionInterface> streams) {
            add("connected", new HashMap<>(streams));
        }
        public void onRoomDisconnected() { add("disconnected", null); }
        public void onPublishAllowed() { add("publishAllowed", null); }
        public void onStreamAdded(StreamDescriptionInterface s) { add("added", s); }
        public void onStreamRemoved(StreamDescriptionInterface s) { add("removed", s); }
        public void onStreamMediaAvailable(StreamDescriptionInterface s) { add("media", s); }
        public void onStreamData(String json, StreamDescriptionInterface s) { }
        public void onRequestRefreshToken() { }
        public void onConnect() { add("connect", null); }
        public void onDisconnect() { }
        public void onMessage(String data, IOAcknowledge ack) { }
        public void onMessage(JSONObject json, IOAcknowledge ack) { }
        /**
         * Only the first argument of a socket event is kept, for example the data object of
         * onDataStream.
         */
        public void on(String event, IOAcknowledge ack, Object... args) { add(event, args[0]); }
        public void onError(SocketIOException e) { }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("videochatNoSsl", "true");
        // Binding port 0 reserves two free ports, which are released again before the server binds
        // them. The second one is the HTTP port that the token test uses.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            server = new LicodeServer(a.getLocalPort(), b.getLocalPort(), false);
            httpPort = b.getLocalPort();
        }
        server.start();
    }

    @After
    public void tearDown() {
        connectors.forEach(LicodeConnector::disconnect);
        media.forEach(m -> m.stop(new SingleAction<>()));
        // netty's graceful shutdown takes about 2 s; ports are fresh each test, so it is not awaited
        new Thread(server::stop).start();
    }

    /**
     * The role is also passed as the user name, so two tokens of the same role name the same user.
     */
    private VideoStreamToken token(String role) {
        return VideoStreamToken.fromString(server.createToken("room", role, role, 0));
    }

    private LicodeConnector join(Observer o, VideoStreamToken token) {
        LicodeConnector c = new LicodeConnector();
        connectors.add(c);
        c.init();
        c.addObserver(o);
        // A failed connect becomes an error event that tests can await.
        c.connect(token, () -> o.add("error", null));
        return c;
    }

    /** A presenter that joined, started its camera and published with the uid. */
    private LicodeConnector publisher(Observer o, long uid) throws Exception {
        LicodeConnector c = join(o, token("presenter"));
        o.await("connected");
        LocalMedia m = new LocalMedia();
        media.add(m);
        m.start(new LocalStreamWidget() {
            public void setState(LocalWidgetState state) { }
            public void addControlObserver(LocalVideoControlObserver observer) { }
            public void addFrameListener(VideoFrameListener listener) { }
            public void onFrameDecoded(Image frame) { }
            public void dispose() { }
        }, new SingleAction<>());
        CountDownLatch published = new CountDownLatch(1);
        c.publish(m, uid, published::countDown);
        // Callers get back a connector whose stream is already in the room, or the test fails
        // after 30 seconds.
        assertTrue(published.await(30, SECONDS));
        return c;
    }

    private static CountDownLatch downOf(Link link) {
        CountDownLatch down = new CountDownLatch(1);
        link.addOnDown(new SingleAction<LinkDownArgs>() {
            public void invoke(LinkDownArgs args) {
                down.countDown();
            }
        });
        return down;
    }

    @Test
    public void joinsWithASignedTokenOnlyAndGetsTheRoomsStreams() throws Exception {
        // Publisher uid 7 is in the room first, so the viewer's connected event should carry its
        // stream.
        publisher(new Observer(), 7);
        VideoStreamToken valid = token("viewer");
        Observer a = new Observer();
        // This token keeps the valid id and host but carries other values, so the server refuses
        // it.
        LicodeConnector c = join(a, new VideoStreamToken(valid.getTokenId(), valid.getHost(), false, "forged", 0, null));
        // Polls every 20 ms, for up to 30 seconds, until the refused connector is back in
        // kDisconnected.
        for (long end = System.currentTimeMillis() + 30000; c.getState() != State.kDisconnected;) {
            assertTrue("refused token left " + c.getState(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The same connector then joins with the valid token, showing that a refusal does not
        // block a later connect.
        c.connect(valid, () -> a.add("error", null));
        Map<?, ?> streams = (Map<?, ?>) a.await("connected");
        assertEquals(State.kConnected, c.getState());
        assertEquals(7L, (long) ((StreamDescriptionInterface) streams.values().iterator().next()).getUid());
    }

    @Test
    public void runsOnErrorWhenTheUrlCannotConnect() throws Exception {
        VideoStreamToken valid = token("viewer");
        // With the property cleared around join, this connect uses https, which the plain server
        // cannot answer. Setting it again lets the retry connect.
        System.clearProperty("videochatNoSsl");
        Observer a = new Observer();
        LicodeConnector c = join(a, valid); // https against the plain stand-in
        System.setProperty("videochatNoSsl", "true");
        a.await("error");
        c.connect(valid, () -> a.add("error", null)); // a later token connects
        a.await("connected");
    }

    @Test
    public void aSocketTheServerClosesLeavesTheRoom() throws Exception {
        Observer a = new Observer();
        LicodeConnector c = join(a, token("viewer"));
        a.await("connected");
        // The server closes the socket from its side, and the connector must report disconnected
        // and end in kDisconnected.
        server.stop();
        a.await("disconnected");
        assertEquals(State.kDisconnected, c.getState());
    }

    @Test
    public void followsAnotherClientsStreamFromAddedToRemoved() throws Exception {
        Observer a = new Observer();
        LicodeConnector c = join(a, token("viewer"));
        a.await("connected");
        LicodeConnector p = publisher(new Observer(), 42);
        // The viewer joined first, so the publisher's stream reaches it as an added event.
        StreamDescriptionInterface s = (StreamDescriptionInterface) a.await("added");
        assertEquals(42L, (long) s.getUid());
        c.subscribe(s);
        // The media event must carry the same description object that the added event delivered.
        assertSame(s, a.await("media")); // acked: its link came up through the server
        p.disconnect();
        assertSame(s, a.await("removed"));
    }

    @Test
    public void aRefreshedTokenAllowsOrEndsPublishing() throws Exception {
        Observer o = new Observer();
        LicodeConnector c = publisher(o, 1);
        // A presenter token must fire publishAllowed. The viewer token that follows must bring the
        // published link down and clear isPublishAllowed.
        c.refreshVideoToken(token("presenter"));
        o.await("publishAllowed");
        // The first value of mLocalStream is the published stream, whose link should go down.
        CountDownLatch down = downOf(c.mLocalStream.values().iterator().next().getLink());
        c.refreshVideoToken(token("viewer"));
        assertTrue(down.await(30, SECONDS));
        assertFalse(c.isPublishAllowed());
    }

    @Test
    public void getsATokenOverHttpAndJoinsWithIt() throws Exception {
        // Fetches a token over the HTTP port for the room web, then checks that the connector
        // joined that room and may publish.
        VideoStreamToken token = VideoStreamToken.fromString(XmlHttpRequest.execute("http://127.0.0.1:" + httpPort, "web"));
        Observer a = new Observer();
        LicodeConnector c = join(a, token);
        a.await("connected");
        assertEquals("web", c.mRoomId);
        assertTrue(c.isPublishAllowed());
    }

    @Test
    public void sendsDataToTheRoom() throws Exception {
        Observer a = new Observer();
        LicodeConnector c = join(a, token("viewer"));
        a.await("connected");
        Observer b = new Observer();
        // A raw socket.io client joins by emitting token with the token's JSON, and the ack's
        // first argument must be success.
        SocketIO plain = new SocketIO("http://127.0.0.1:" + server.getSocketPort());
        plain.connect(b);
        b.await("connect");
        plain.emit("token", args -> b.add("joined", args[0]), token("viewer").toJson());
        assertEquals("success", b.await("joined"));
        // Data sent through the connector's socket must reach the other client as onDataStream,
        // with id and msg.
        c.sendDataSocket("7", "hello");
        JSONObject data = (JSONObject) b.await("onDataStream");
        plain.disconnect();
        assertEquals("7 hello", data.getString("id") + " " + data.getString("msg"));
    }
}
