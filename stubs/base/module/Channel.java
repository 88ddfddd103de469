// Stand-in for the host client's channel as seen by a module: its name and its video area.
package base.module;

import java.awt.Container;

public interface Channel {
    String getChannelName();

    Container getVideoChatContainer();
}
