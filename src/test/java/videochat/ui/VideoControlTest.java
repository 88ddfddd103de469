/*
 * Checks the video panels' Swing behaviour without a running stream. RemoteVideoPanel and
 * LocalVideoPanel change their child components with their state and with mouse hover, place their
 * frame, buttons and loading indicator by fixed geometry, and report button clicks to registered
 * observers. Events go straight to components through dispatchEvent, so a press and a release at
 * the same point stand for a click. The file also checks LayoutFrameExtensions.equals and that
 * StatisticsFrameListener turns a count of frames into a rate over its measuring period.
 */
package videochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.GroupChat;

import fm.icelink.webrtc.LayoutFrame;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class VideoControlTest {

    private final GroupChat chat = new GroupChat(null, "me", 1);

    private static void mouse(Component target, int id, int x, int y) {
        // Builds a single-click button-1 event with no modifiers at x, y in the target's own
        // coordinates.
        target.dispatchEvent(new MouseEvent(target, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void click(Component button) {
        mouse(button, MouseEvent.MOUSE_PRESSED, 5, 5);
        mouse(button, MouseEvent.MOUSE_RELEASED, 5, 5);
    }

    private static List<Component> children(Component panel) {
        return Arrays.asList(((java.awt.Container) panel).getComponents());
    }

    /**
     * Picks the index-th VideoControlButton in component order, skipping children of other types.
     */
    private static VideoControlButton button(RemoteVideoPanel panel, int index) {
        List<VideoControlButton> buttons = new ArrayList<>();
        children(panel).forEach(c -> {
            if (c instanceof VideoControlButton) {
                buttons.add((VideoControlButton) c);
            }
        });
        return buttons.get(index);
    }

    @Test
    public void aFrameIsFittedWithItsControlBarAndLoadingIndicatorAround() {
        RemoteVideoPanel panel = new RemoteVideoPanel("bob", 2L, chat);
        panel.setBounds(0, 0, 640, 480);
        panel.setState(RemoteStreamWidget.VideoPanelState.STREAM_STARTING);
        assertTrue(children(panel).contains(panel.getLoadingIndicator()));

        // The decoded frame gives the panel its image size. The hover brings in the buttons, and
        // doLayout places everything before the bounds are read.
        panel.onFrameDecoded(new BufferedImage(1280, 720, BufferedImage.TYPE_3BYTE_BGR));
        mouse(panel, MouseEvent.MOUSE_ENTERED, 10, 10);
        panel.doLayout();

        // Contain fit: 1280x720 in 640x480 is 640x360 at y 60; the indicator is centred on it.
        assertTrue(LayoutFrameExtensions.equals(new LayoutFrame(0, 60, 640, 360), panel.getImageLayoutFrame()));
        // The indicator is centred on the image: (640 - 32) / 2 = 304 and 60 + (360 - 32) / 2 =
        // 224.
        assertEquals(new Rectangle(304, 224, 32, 32), panel.getLoadingIndicator().getBounds());
        // Three 32 px buttons, edge to edge, centred and 2 px above the bottom.
        assertEquals(new Rectangle(272, 446, 32, 32), button(panel, 0).getBounds());
        assertEquals(new Rectangle(336, 446, 32, 32), button(panel, 2).getBounds());
    }

    @Test
    public void layoutFramesCompareByPositionAndSize() {
        assertTrue(LayoutFrameExtensions.equals(null, null));
        assertFalse(LayoutFrameExtensions.equals(new LayoutFrame(0, 0, 1, 1), null));
        assertTrue(LayoutFrameExtensions.equals(new LayoutFrame(1, 2, 3, 4), new LayoutFrame(1, 2, 3, 4)));
        assertFalse(LayoutFrameExtensions.equals(new LayoutFrame(1, 2, 3, 4), new LayoutFrame(1, 2, 3, 5)));
    }

    @Test
    public void aRemotePanelGoesThroughItsStatesAndReportsItsButtons() {
        RemoteVideoPanel panel = new RemoteVideoPanel("bob", 2L, chat);
        // Away from the origin, as in the grid: hover is judged in the panel's own coordinates.
        panel.setBounds(700, 300, 640, 480);
        List<String> calls = new ArrayList<>();
        panel.addControllerObserver(new VideoControllerObserver() {
            public void onUnblockStream(Long id) { calls.add("unblock " + id); }
            public void onAudioMuteToggle(Long id) { calls.add("mute " + id); }
            public void onBlockStream(Long id) { calls.add("block " + id); }
        });
        // A new panel has no children until a state is set.
        assertEquals(0, panel.getComponentCount());

        panel.setState(RemoteStreamWidget.VideoPanelState.STREAM_STARTING);
        panel.onFrameDecoded(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR));
        // Running: no loading indicator, and the buttons only while hovered.
        assertFalse(children(panel).contains(panel.getLoadingIndicator()));
        assertEquals(0, panel.getComponentCount());
        mouse(panel, MouseEvent.MOUSE_ENTERED, 10, 10);
        // Hover adds four children, three of them buttons.
        assertEquals(4, panel.getComponentCount());

        // Button 0 reports a mute toggle and button 2 a block, each with the panel's id 2.
        click(button(panel, 0));
        click(button(panel, 2));
        assertEquals(Arrays.asList("mute 2", "block 2"), calls);

        panel.setVideoBlockState(true);
        // Once the video is blocked only two buttons remain, and the second one reports the
        // unblock.
        assertEquals(2, children(panel).stream().filter(c -> c instanceof VideoControlButton).count());
        click(button(panel, 1));
        assertEquals("unblock 2", calls.get(2));

        panel.setVideoBlockState(false);
        // Unblocking goes back to waiting for video, so the loading indicator shows again.
        assertTrue(children(panel).contains(panel.getLoadingIndicator()));
    }

    @Test
    public void theLocalPanelOffersStartThenLoadingThenStopOnHover() {
        LocalVideoPanel panel = new LocalVideoPanel(chat);
        panel.setBounds(700, 300, 640, 480);
        List<String> calls = new ArrayList<>();
        panel.addControlObserver(new LocalVideoControlObserver() {
            public void onStartStream() { calls.add("start"); }
            public void onStopStream() { calls.add("stop"); }
            public void onPushToTalkPressed() { }
            public void onPushToTalkReleased() { }
        });
        panel.doLayout();

        // Disabled: the start button centred on the frame, and its label.
        VideoControlButton start = (VideoControlButton) children(panel).stream()
                .filter(c -> c instanceof VideoControlButton).findFirst().get();
        // A 64 px button is centred in 640x480: (640 - 64) / 2 = 288 and (480 - 64) / 2 = 208.
        assertEquals(new Rectangle(288, 208, 64, 64), start.getBounds());
        // The start button and its label are the only two children.
        assertEquals(2, panel.getComponentCount());
        click(start);
        assertEquals(Arrays.asList("start"), calls);

        panel.setState(LocalStreamWidget.LocalWidgetState.STREAM_STARTING);
        // While the stream starts, the loading indicator is the only child.
        assertEquals(Arrays.asList(panel.getLoadingIndicator()), children(panel));

        panel.setState(LocalStreamWidget.LocalWidgetState.STREAM_RUNNING);
        assertEquals(0, panel.getComponentCount());
        mouse(panel, MouseEvent.MOUSE_ENTERED, 10, 10);
        // When the stream is running and the panel is hovered, the first child is the button that
        // reports stop.
        click(panel.getComponent(0));
        assertEquals(Arrays.asList("start", "stop"), calls);
    }

    @Test
    public void theFrameRateIsCountedOverTheMeasurePeriod() throws Exception {
        StatisticsFrameListener statistics = new StatisticsFrameListener();
        // 50 frames are counted right after start. The loop then polls for up to 30 s until a
        // nonzero rate appears.
        statistics.start();
        for (int i = 0; i < 50; i++) {
            statistics.onNewFrameSet(null);
        }
        // The timer measures at least its 2 s period, however late it fires.
        for (long end = System.currentTimeMillis() + 30000; statistics.getCurrentInFrameRate() == 0
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        statistics.stop();

        float rate = statistics.getCurrentInFrameRate();
        // 50 frames over at least 2 s give at most 25 frames per second. A rate of zero means no
        // measurement finished in time.
        assertTrue("rate " + rate, rate > 0 && rate <= 25);
    }
}
