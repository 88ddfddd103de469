/*
 * Checks how VideoChatContainer places remote panels and the own panel in a grid on a 1000x600
 * area that has no layout manager. The own panel is created first and remote panels are added by
 * uid. The expected bounds follow from blocks 200 wide and 300 high, centred row by row. From nine
 * remote panels on, the own panel is taken out of the area.
 */
package videochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.GroupChat;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class VideoChatContainerTest {

    private final JPanel area = new JPanel(null);
    private final VideoChatContainer container;
    private final Component local;

    public VideoChatContainerTest() {
        area.setSize(1000, 600);
        container = new VideoChatContainer(area, new GroupChat(null, "me", 1));
        local = (Component) container.initLocalStreamWidget();
    }

    @Test
    public void remotePanelsAndTheOwnPanelAreCenteredInTheGrid() {
        Component remote = (Component) container.addRemoteVideoWidget("bob", 2L);

        // Blocks are 20 % (as a float) wide and 50 % high; one row of two is centered both ways,
        // the float ratio leaving the first block a pixel short of x 300.
        assertEquals(new Rectangle(299, 150, 200, 300), remote.getBounds());
        assertEquals(new Rectangle(500, 150, 200, 300), local.getBounds());
        // The map holds remote widgets only, so it has one entry after one remote panel is added.
        assertEquals(1, container.getStreamWidgets().size());
    }

    @Test
    public void sevenPanelsShareTwoRows() {
        for (long uid = 1; uid <= 6; uid++) {
            container.addRemoteVideoWidget("u" + uid, uid);
        }

        // 4 blocks in the first row from x 100, 3 in the second from x 200.
        Component first = (Component) container.getStreamWidgets().get(1L);
        Component fifth = (Component) container.getStreamWidgets().get(5L);
        // A row of four is 800 wide, so it starts at (1000 - 800) / 2 = 100. A row of three is 600
        // wide and starts at 200. Each start is a pixel lower because of the float ratio.
        assertEquals(new Rectangle(99, 0, 200, 300), first.getBounds());
        assertEquals(new Rectangle(199, 300, 200, 300), fifth.getBounds());
        // The own panel comes last, third in the second row: 200 + 2 * 200 = 600, with no pixel
        // lost.
        assertEquals(new Rectangle(600, 300, 200, 300), local.getBounds());
    }

    @Test
    public void fromNineRemotePanelsOnTheOwnPanelLeavesTheGrid() {
        for (long uid = 1; uid <= 8; uid++) {
            container.addRemoteVideoWidget("u" + uid, uid);
        }
        assertTrue(Arrays.asList(area.getComponents()).contains(local));

        container.addRemoteVideoWidget("u9", 9L);
        assertFalse(Arrays.asList(area.getComponents()).contains(local));
        // Nine remote panels and no own panel make nine components.
        assertEquals(9, area.getComponentCount());

        container.removeRemoteVideoWidget(9L);
        // Removing one remote panel brings the own panel back into the area.
        assertTrue(Arrays.asList(area.getComponents()).contains(local));
        assertFalse(container.getStreamWidgets().containsKey(9L));
    }
}
