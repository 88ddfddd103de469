// Stand-in for the host client's channel window part: the channel name, the stage (the
// channel's area, repainted by the module) and the video area in it (null layout, black).
package base;

import base.module.Channel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;

import javax.swing.JPanel;

public class GroupFrameStage implements Channel {
    public final JPanel stage = new JPanel(new BorderLayout());
    private final JPanel videoContainer = new JPanel(null);
    private final String channelName;

    public GroupFrameStage(String channelName) {
        this.channelName = channelName;
        videoContainer.setBackground(Color.BLACK);
        stage.add(videoContainer, BorderLayout.CENTER);
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public Container getVideoChatContainer() {
        return videoContainer;
    }
}
