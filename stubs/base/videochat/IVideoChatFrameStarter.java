// Stand-in for the host client's video chat frame starter interface.
package base.videochat;

import base.GroupChat;

public interface IVideoChatFrameStarter {
    void start(String id, GroupChat server);
}
