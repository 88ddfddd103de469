/*
 * End-to-end checks of VideoChatModuleImpl against a real LicodeServer, started once per class,
 * and a ChatServer that records each protocol it receives. Each test builds users whose module is
 * initialised on their chat's event thread. It drives their panels with synthetic mouse and key
 * events, then uses await to wait for the asynchronous outcome: panel states, frame colours,
 * window lines, stream counts and the protocols sent. Settings go in as system properties. The
 * camera reads a solid-colour PNG written to a temporary directory, so a frame's centre colour
 * shows it came from that camera. tearDown kills every module, clears the properties and deletes
 * the files.
 */
package videochat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static videochat.ui.LocalStreamWidget.LocalWidgetState.STREAM_DISABLED;
import static videochat.ui.LocalStreamWidget.LocalWidgetState.STREAM_RUNNING;
import static videochat.ui.LocalStreamWidget.LocalWidgetState.STREAM_STARTING;
import static videochat.ui.RemoteStreamWidget.VideoPanelState;

import base.GroupChat;
import base.GroupFrameStage;
import base.module.Protocol;

import chatserver.ChatServer;

import fm.icelink.webrtc.LinkExtensions;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import licode.LicodeServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ConnectionEvent;
import unnamed.StopEvent;

import videochat.signaling.LicodeConnector;
import videochat.signaling.VideoConnectorInterface.State;
import videochat.ui.LocalVideoPanel;
import videochat.ui.RemoteVideoPanel;
import videochat.ui.VideoControl;
import videochat.ui.VideoControlButton;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class VideoChatModuleImplTest {
    /**
     * Numbers the channels so each test joins a room of its own on the shared media server.
     */
    private static final AtomicInteger ROOMS = new AtomicInteger();
    private static LicodeServer licode;
    /**
     * Solid colour of the camera image; rgb() compares a frame's centre pixel with it.
     */
    private static final int CAMERA_RGB = 0xC8285A;
    /**
     * Every property a test may set; tearDown clears all of them so none carries over into the
     * next test.
     */
    private static final String[] SETTINGS = {"camera", "videochatNoSsl", "videochatTokenDuration",
        "videochatDeniedChannel", "audioEnabled"};

    private final List<String> received = new CopyOnWriteArrayList<>(); // "nick:protocol" the chat server got
    /**
     * Every user built in the test, so tearDown can kill each module.
     */
    private final List<User> users = new ArrayList<>();
    private final String ch = "room" + ROOMS.incrementAndGet();
    private ChatServer chatServer;
    private File dir;

    /** One user as the host sets it up: chat, channel stage with its video area, the module. */
    private class User {
        final GroupChat chat;
        final GroupFrameStage stage = new GroupFrameStage(ch);
        final VideoChatModuleImpl module = new VideoChatModuleImpl();

        /**
         * Joins the channel first, then registers the module as an observer and initialises it on
         * the chat's event thread. sync returns only after that task has run, so the module is
         * ready when the constructor returns.
         */
        User(String nick, long uid) {
            chat = new GroupChat(chatServer, nick, uid);
            stage.getVideoChatContainer().setSize(1000, 600);
            chat.join(ch);
            chat.runOnEventThread(() -> {
                chat.addEventObserver(ch, module);
                module.init("videochat", chat, stage, null, new Hashtable<>());
            });
            users.add(this);
            sync();
        }

        <T> T panel(Class<T> type) {
            // Returns the first child of the given type in the video area, or null; the tests read
            // null as the panel not being shown.
            for (Component c : stage.getVideoChatContainer().getComponents()) {
                if (type.isInstance(c)) {
                    return type.cast(c);
                }
            }
            return null;
        }

        LicodeConnector connector() {
            // Reads the module's private connector field by reflection.
            return (LicodeConnector) field(module, "connector");
        }

        boolean audioMutedOf(long uid) {
            // Asks the remote stream of the link carrying uid's stream whether its audio is muted.
            return LinkExtensions.getRemoteStream(module.findStream(uid).getLink()).isAudioMuted();
        }

        /** Waits until this user's event thread has handled everything queued so far. */
        void sync() {
            // Queues a countdown behind every task already on the event thread and waits up to 30
            // s for it, failing the test on timeout.
            CountDownLatch done = new CountDownLatch(1);
            chat.runOnEventThread(done::countDown);
            try {
                assertTrue(done.await(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @BeforeClass
    public static void startLicode() throws Exception {
        licode = new LicodeServer(freePort(), freePort(), false);
        licode.start();
    }

    @AfterClass
    public static void stopLicode() {
        licode.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A fresh key dispatch chain: the first panel's Ctrl dispatcher consumes the key, so the
        // panels of earlier tests would take it.
        KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
        // Records each protocol, as the sender's nick and the protocol's string form, before
        // handling it; got() and token() match against these records.
        chatServer = new ChatServer(licode) {
            @Override
            public synchronized void receive(GroupChat from, Protocol protocol) {
                received.add(from.getNick() + ":" + protocol);
                super.receive(from, protocol);
            }
        };
        dir = Files.createTempDirectory("videochat").toFile();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(CAMERA_RGB));
        g.fillRect(0, 0, 64, 48);
        ImageIO.write(image, "png", new File(dir, "camera.png"));
        // Three bytes that form no image, so a camera set to this file cannot start.
        Files.write(new File(dir, "broken.png").toPath(), new byte[] {1, 2, 3});
        System.setProperty("camera", new File(dir, "camera.png").getPath());
        // Turns SSL off for the video connection; the first test clears it again to make a later
        // connect fail.
        System.setProperty("videochatNoSsl", "true");
    }

    @After
    public void tearDown() {
        // Kills each user's module before the settings and temporary files are removed.
        users.forEach(u -> u.module.kill());
        Arrays.stream(SETTINGS).forEach(System::clearProperty);
        Arrays.stream(dir.listFiles()).forEach(File::delete);
        dir.delete();
    }

    @Test
    public void opensTheOwnPanelAndJoinsTheRoomOnTheToken() {
        User alice = new User("alice", 1);
        LocalVideoPanel own = alice.panel(LocalVideoPanel.class);
        // The disabled own panel shows a start button with a laid-out size, labelled with the text
        // key.
        assertTrue(button(own, 0).getWidth() > 0);
        assertEquals("videochat.ui.startvideo", ((JLabel) child(own, JLabel.class)).getText());

        joined(alice);
        // A plain join gives a token without the publish right.
        assertFalse(alice.connector().isPublishAllowed());
        // Kept so the test can check that the token answer below reuses the same socket instead of
        // reconnecting.
        Object socket = alice.connector().mSocket;
        Protocol answer = new Protocol("VIDEO_TOKEN_ANSWER");
        answer.setString("CHANNEL_NAME", ch);
        answer.setString("VIDEO_TOKEN", licode.createToken(ch, "alice", "presenter", 0));
        // A presenter token delivered on the channel grants publishing on the existing connection.
        alice.chat.deliver(ch, answer);
        await("token refreshed", () -> alice.connector().isPublishAllowed());
        assertSame(socket, alice.connector().mSocket);

        // Without the no-SSL setting, the next user's connection fails and the error is written to
        // the channel window.
        System.clearProperty("videochatNoSsl");
        User carol = new User("carol", 3);
        await("connect error", () -> carol.chat.getWindowLines().contains(ch + ": videochat.error.connect"));
    }

    @Test
    public void startShowsThePreviewAndTheOthersWatchIt() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        joined(alice, bob);
        LocalVideoPanel own = alice.panel(LocalVideoPanel.class);
        click(button(own, 0));
        // Right after the click the panel is starting and shows its loading indicator, and a token
        // with the publish right has been requested.
        assertEquals(STREAM_STARTING, field(own, "state"));
        assertSame(own.getLoadingIndicator(), child(own, JLabel.class));
        assertTrue(received.contains(token("alice", true)));

        await("B's panel of A loading", () -> bob.panel(RemoteVideoPanel.class) != null
                && field(bob.panel(RemoteVideoPanel.class), "state") == VideoPanelState.STREAM_STARTING);
        RemoteVideoPanel ofAlice = bob.panel(RemoteVideoPanel.class);
        await("B's loading indicator", () -> child(ofAlice, JLabel.class) == ofAlice.getLoadingIndicator());
        // The centre pixel of the own preview matches the camera colour, so the frames come from
        // the test image.
        await("A's preview", () -> rgb(own) == CAMERA_RGB);
        await("A running", () -> field(own, "state") == STREAM_RUNNING);
        await("A's frames at B", () -> rgb(ofAlice) == CAMERA_RGB);
        await("B's panel of A running", () -> field(ofAlice, "state") == VideoPanelState.STREAM_RUNNING);
        // Hover brings the nick label into the remote panel's children.
        hover(ofAlice);
        assertEquals("alice", ((JLabel) child(ofAlice, JLabel.class)).getText());
    }

    @Test
    public void aCameraThatCannotStartOrADeniedChannelGiveButlerMessages() {
        User alice = new User("alice", 1);
        joined(alice);
        LocalVideoPanel own = alice.panel(LocalVideoPanel.class);
        // Pointing the camera at the broken file makes the start fail with the image reader's
        // IOException.
        System.setProperty("camera", new File(dir, "broken.png").getPath());
        click(button(own, 0));
        await("error", () -> alice.chat.getWindowLines().stream().anyMatch(l -> l.startsWith(ch
                + ": videochat.error.startwebcamjava.io.IOException: Not a readable image")));
        await("A disabled", () -> field(own, "state") == STREAM_DISABLED);
        // After the failure, a token without the publish right is requested, later than the
        // request that asked for it.
        await("token without publish right", () -> received.indexOf(token("alice", false)) > received.indexOf(token("alice", true)));

        // With this channel denied, starting again gives the videochat.denied line.
        System.setProperty("videochatDeniedChannel", ch);
        System.setProperty("camera", new File(dir, "camera.png").getPath());
        click(button(own, 0));
        await("denied", () -> alice.chat.getWindowLines().contains(ch + ": videochat.denied"));
    }

    @Test
    public void aStartWithoutThePublishRightPublishesOnceWhenTheRightComesAgainAndAgain() throws Exception {
        User alice = new User("alice", 1);
        joined(alice);
        System.setProperty("videochatDeniedChannel", ch); // the click gets no publish right
        LocalVideoPanel own = alice.panel(LocalVideoPanel.class);
        click(button(own, 0));
        // The publish waits in a task queue until the publish right arrives.
        await("publish waits for the right", () -> !((Collection<?>) field(alice.module, "onPublishAllowedTasks")).isEmpty());
        Protocol answer = new Protocol("VIDEO_TOKEN_ANSWER");
        answer.setString("CHANNEL_NAME", ch);
        answer.setString("VIDEO_TOKEN", licode.createToken(ch, "alice", "presenter", 0));
        alice.chat.deliver(ch, answer);
        await("A running", () -> field(own, "state") == STREAM_RUNNING);
        // The same answer a second time must not publish again: a second later there is still one
        // local stream.
        alice.chat.deliver(ch, answer);
        Thread.sleep(1000);
        assertEquals(1, alice.connector().mLocalStream.size());
    }

    @Test
    public void stopEndsTheStreamAndAStartAgainIsWatchedAgainWithOneStream() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        LocalVideoPanel own = start(alice, bob);
        hover(own);
        // On a running, hovered own panel, button 0 is the stop button.
        click(button(own, 0));
        assertEquals(STREAM_DISABLED, field(own, "state"));
        // Stopping requests a token without the publish right, and that request is the last
        // protocol the chat server got.
        assertEquals(token("alice", false), received.get(received.size() - 1));
        await("B's panel of A gone", () -> bob.panel(RemoteVideoPanel.class) == null);
        await("stream removed", () -> bob.module.findStream(1L) == null && alice.connector().mLocalStream.isEmpty());

        // The server removed the stream, so the subscription was dropped and the new one is watched.
        start(alice, bob);
        // The second start again leaves exactly one local and one remote stream.
        assertEquals(1, alice.connector().mLocalStream.size());
        assertEquals(1, bob.connector().getRemoteStreams().size());
    }

    @Test
    public void pushToTalkUnmutesOwnAudioWhileHeldAndFlagsThePanel() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        LocalVideoPanel own = start(alice, bob);
        RemoteVideoPanel ofAlice = bob.panel(RemoteVideoPanel.class);
        LocalMedia media = (LocalMedia) field(alice.module, "localMedia");
        // The own audio starts muted, and only push-to-talk opens it.
        assertTrue(media.getMedia().isAudioMuted());

        // Ctrl goes through the focus manager to the panel's key dispatcher.
        ctrl(own, KeyEvent.KEY_PRESSED);
        assertFalse(media.getMedia().isAudioMuted());
        assertTrue(got("alice:VIDEO_PUSH_TO_TALK", "UID=1, PRESSED=true"));
        // Bob's event thread must handle the push-to-talk message before his panel is painted.
        bob.sync();
        // While alice holds the key, bob's panel of her is painted with a red line border.
        assertEquals(Color.red, ((LineBorder) paintedBorder(ofAlice)).getLineColor());

        ctrl(own, KeyEvent.KEY_RELEASED);
        assertTrue(media.getMedia().isAudioMuted());
        assertTrue(got("alice:VIDEO_PUSH_TO_TALK", "UID=1, PRESSED=false"));
        bob.sync();
        assertFalse(paintedBorder(ofAlice) instanceof LineBorder);
    }

    @Test
    public void muteBlockAndProfileButtonsOfARemotePanel() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        start(alice, bob);
        RemoteVideoPanel ofAlice = bob.panel(RemoteVideoPanel.class);
        hover(ofAlice);
        // Button 0 toggles the mute of alice's stream at bob and reports the volume: 0.0 when
        // muted, 1.0 when unmuted again.
        click(button(ofAlice, 0));
        assertTrue(bob.audioMutedOf(1));
        assertTrue(got("bob:VIDEO_SET_VOLUME", "NICK=, UID=1, AUDIO_VOLUME=0.0"));
        click(button(ofAlice, 0));
        assertFalse(bob.audioMutedOf(1));
        assertTrue(got("bob:VIDEO_SET_VOLUME", "NICK=, UID=1, AUDIO_VOLUME=1.0"));

        click(button(ofAlice, 1));
        // Button 1 asks the chat for a whois of the panel's nick.
        await("whois", () -> bob.chat.getWindowLines().contains("/whois alice: nick=alice uid=1"));

        // Button 2 blocks the video. In the blocked state button 1 unblocks it, and the panel
        // waits for video again.
        click(button(ofAlice, 2));
        assertEquals(VideoPanelState.STREAM_BLOCKED, field(ofAlice, "state"));
        assertTrue(got("bob:BLOCK_VIDEO", "NICK=, UID=1, VIDEO_BLOCK_BOOL=true"));
        click(button(ofAlice, 1));
        assertEquals(VideoPanelState.STREAM_STARTING, field(ofAlice, "state"));
        assertTrue(got("bob:BLOCK_VIDEO", "NICK=, UID=1, VIDEO_BLOCK_BOOL=false"));
        await("video again", () -> field(ofAlice, "state") == VideoPanelState.STREAM_RUNNING);

        // A's stream ends while A is still listed: the buttons work without it.
        alice.connector().unpublish();
        await("A's stream gone at B", () -> bob.module.findStream(1L) == null);
        click(button(ofAlice, 0));
        click(button(ofAlice, 2));
        assertEquals(VideoPanelState.STREAM_BLOCKED, field(ofAlice, "state"));
        click(button(ofAlice, 1));
        assertEquals(VideoPanelState.STREAM_STARTING, field(ofAlice, "state"));
        // The last protocol is the unblock, carrying an empty nick and uid 1.
        assertEquals("bob:BLOCK_VIDEO{CHANNEL_NAME=" + ch + ", NICK=, UID=1, VIDEO_BLOCK_BOOL=false}", received.get(received.size() - 1));
    }

    @Test
    public void globalSoundSwitchesEveryReceivedStream() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        // Set after bob's module started and before carol's, so only carol's received stream
        // starts muted.
        System.setProperty("audioEnabled", "false");
        User carol = new User("carol", 3);
        start(alice, bob);
        await("C watches A", () -> carol.panel(RemoteVideoPanel.class) != null
                && field(carol.panel(RemoteVideoPanel.class), "state") == VideoPanelState.STREAM_RUNNING);
        await("C's stream starts muted", () -> carol.audioMutedOf(1));
        assertFalse(bob.audioMutedOf(1));

        // The switch is a static property event that reaches every module; turning it off mutes
        // bob's stream.
        GroupChat.propertySupport.firePropertyChange("GLOBAL_SOUND", true, false);
        assertTrue(bob.audioMutedOf(1));
        GroupChat.propertySupport.firePropertyChange("GLOBAL_SOUND", false, true);
        // Turning it on unmutes every received stream, including carol's, which started muted.
        assertFalse(bob.audioMutedOf(1));
        assertFalse(carol.audioMutedOf(1));
    }

    @Test
    public void theTokenIsRefreshedAfterItsDurationWithoutPublishingAgainAndNotAfterLeaving() throws Exception {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        joined(alice, bob);
        // Only A's publish token has a duration: a refresh asks with the permission held, so one
        // due while A asks to publish would take the publish right back.
        System.setProperty("videochatTokenDuration", "1");
        start(alice, bob);
        Object socket = alice.connector().mSocket;
        int before = received.size();
        // With a one-second duration, at least two refresh requests, each with the publish right,
        // must follow the start.
        await("two refreshes", () -> received.subList(before, received.size()).stream()
                .filter(token("alice", true)::equals).count() >= 2);
        // Refreshes keep the socket, the connection and the single local and remote stream.
        assertSame(socket, alice.connector().mSocket);
        assertEquals(State.kConnected, alice.connector().getState());
        assertEquals(1, alice.connector().mLocalStream.size());
        assertEquals(1, bob.connector().getRemoteStreams().size());

        // Left just after a refresh: the next one, due a second later, must not come.
        alice.chat.runOnEventThread(alice.module::kill);
        alice.sync();
        int left = received.size();
        // 1.5 s covers the next refresh, which would have been due one second later.
        Thread.sleep(1500);
        assertFalse(received.subList(left, received.size()).stream().anyMatch(p -> p.startsWith("alice:REQUEST_VIDEO_TOKEN")));
    }

    @Test
    public void leavingTearsTheModuleDownAndAStopEventEndsItsEvents() {
        User alice = new User("alice", 1);
        User bob = new User("bob", 2);
        User carol = new User("carol", 3);
        // Counted with all three modules initialised; once all three are torn down, the count is
        // three lower.
        int soundListeners = GroupChat.propertySupport.getPropertyChangeListeners("GLOBAL_SOUND").length;
        LocalVideoPanel own = start(alice, bob);
        await("C watches A", () -> carol.panel(RemoteVideoPanel.class) != null);
        alice.module.kill();
        await("B's panel of A gone", () -> bob.panel(RemoteVideoPanel.class) == null);
        // The panel of a module that left no longer takes the Ctrl key.
        ctrl(own, KeyEvent.KEY_PRESSED);
        assertFalse(received.stream().anyMatch(p -> p.startsWith("alice:VIDEO_PUSH_TO_TALK")));
        bob.sync();
        carol.sync();
        // Bob is disconnected through the module and carol through a CLOSED event on the channel.
        // They and the killed alice must all end with an empty video area and a disconnected
        // connector.
        bob.module.setConnected(false);
        carol.chat.deliver(ch, ConnectionEvent.CLOSED);
        carol.sync();
        for (User u : users) {
            assertEquals(0, u.stage.getVideoChatContainer().getComponentCount());
            assertEquals(State.kDisconnected, u.connector().getState());
        }
        assertEquals(soundListeners - 3, GroupChat.propertySupport.getPropertyChangeListeners("GLOBAL_SOUND").length);

        User dave = new User("dave", 4);
        // After a StopEvent the module ignores further events, so the denial text never reaches
        // the window.
        dave.chat.deliver(ch, new StopEvent());
        Protocol denied = new Protocol("VIDEO_DENIED");
        denied.setString("TEXT", "after stop");
        dave.chat.deliver(ch, denied);
        dave.sync();
        assertFalse(dave.chat.getWindowLines().contains(ch + ": after stop"));
    }

    /** The chat server got this protocol (values after the channel name) from this user. */
    private boolean got(String nickAndType, String values) {
        return received.contains(nickAndType + "{CHANNEL_NAME=" + ch + ", " + values + "}");
    }

    /**
     * The expected record of a token request: the channel name and whether the publish right is
     * asked for.
     */
    private String token(String nick, boolean publish) {
        return nick + ":REQUEST_VIDEO_TOKEN{CHANNEL_NAME=" + ch + ", PUBLISH_RIGHT=" + publish + "}";
    }

    private static void joined(User... users) {
        // Waits until every given user's connector is connected.
        await("room joined", () -> Arrays.stream(users).allMatch(u -> u.connector().getState() == State.kConnected));
    }

    /** A clicks start; returns A's panel once it runs and B's panel of A shows its video and runs. */
    private static LocalVideoPanel start(User alice, User bob) {
        joined(alice, bob);
        LocalVideoPanel own = alice.panel(LocalVideoPanel.class);
        click(button(own, 0));
        await("A running", () -> field(own, "state") == STREAM_RUNNING);
        await("B watches A", () -> bob.panel(RemoteVideoPanel.class) != null
                && rgb(bob.panel(RemoteVideoPanel.class)) == CAMERA_RGB
                && field(bob.panel(RemoteVideoPanel.class), "state") == VideoPanelState.STREAM_RUNNING);
        return own;
    }

    private static Object paintedBorder(RemoteVideoPanel panel) {
        // Paints the panel once into an off-screen image of its size before reading its border, so
        // the check sees the border as it is after a paint.
        panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        return panel.getBorder();
    }

    private static void ctrl(Component source, int id) {
        // Dispatched through the current focus manager so that key dispatchers added by the panels
        // receive Ctrl.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                new KeyEvent(source, id, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    }

    private static int rgb(VideoControl panel) {
        BufferedImage frame = (BufferedImage) panel.getVideoFrame();
        // Returns the centre pixel with the alpha byte masked off, or -1 when no frame is shown;
        // -1 can never equal CAMERA_RGB.
        return frame == null ? -1 : frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFFFFF;
    }

    private static void mouse(Component target, int id, int x, int y) {
        target.dispatchEvent(new MouseEvent(target, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void hover(Component panel) {
        mouse(panel, MouseEvent.MOUSE_ENTERED, 1, 1);
    }

    private static void click(Component button) {
        mouse(button, MouseEvent.MOUSE_PRESSED, 1, 1);
        mouse(button, MouseEvent.MOUSE_RELEASED, 1, 1);
    }

    private static VideoControlButton button(Container panel, int index) {
        // Keeps only the VideoControlButton children, in component order.
        List<Component> buttons = new ArrayList<>(Arrays.asList(panel.getComponents()));
        buttons.removeIf(c -> !(c instanceof VideoControlButton));
        return (VideoControlButton) buttons.get(index);
    }

    private static Component child(Container panel, Class<?> type) {
        return Arrays.stream(panel.getComponents()).filter(type::isInstance).findFirst().orElse(null);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so the field must be
            // declared there, not inherited.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls every 5 ms for up to 30 s and fails with the description on timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int freePort() throws Exception {
        // Binds port 0 so the system picks a free port, then closes the socket and returns the
        // port number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
