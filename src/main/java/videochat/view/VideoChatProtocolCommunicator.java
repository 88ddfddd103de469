/*
 * Builds video chat messages for one channel and hands them to the server. Each method asks the
 * server's protocol transcoder for a new message of a fixed type, fills in the channel name and
 * its own fields, then passes the message to server.put. The server and channel are set at
 * construction and shared by every call, and no call relies on an earlier one having run.
 */
package videochat.view;

import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

public class VideoChatProtocolCommunicator {

    private final Server server;
    private final Channel channel;

    public VideoChatProtocolCommunicator(Server server, Channel channel) {
        this.server = server;
        this.channel = channel;
    }

    /**
     * The uid is a boxed Long here, while the other methods take a primitive long.
     */
    public void sendPushToTalk(boolean pressed, Long uid) {
        try {
            Protocol protocol = server.getProtocolTranscoder().newProtocol("VIDEO_PUSH_TO_TALK");
            protocol.setString("CHANNEL_NAME", channel.getChannelName());
            protocol.setLong("UID", uid);
            protocol.setBoolean("PRESSED", pressed);
            server.put(protocol);
            return;
        } catch(VideoChatProtocolCommunicatorException ee) {
        }
    }

    // Sends a request to set the audio volume of the given user in this channel.
    public void sendSetVolume(long uid, float val) {
        try {
            Protocol protocol = server.getProtocolTranscoder().newProtocol("VIDEO_SET_VOLUME");
            protocol.setString("CHANNEL_NAME", this.channel.getChannelName());
            protocol.setString("NICK", "");
            // The user is given by uid, with NICK sent as an empty field.
            protocol.setLong("UID", uid);
            protocol.setFloat("AUDIO_VOLUME", val);
            this.server.put(protocol);
            return;
        } catch(VideoChatProtocolCommunicatorException ee) {
        }
    }
    public void blockVideo(long uid, boolean blocked) {
        try {
            Protocol protocol = server.getProtocolTranscoder().newProtocol("BLOCK_VIDEO");
            protocol.setString("CHANNEL_NAME", this.channel.getChannelName());
            protocol.setString("NICK", "");
            protocol.setLong("UID", uid);
            // The same message type both blocks and unblocks, depending on the flag.
            protocol.setBoolean("VIDEO_BLOCK_BOOL", blocked);
            this.server.put(protocol);
            return;
        } catch(VideoChatProtocolCommunicatorException ee) {
        }
    }

    public void requestVideoToken(boolean publishRight) {
        try {
            // Unlike the other messages, this one carries no UID, only the channel name and the
            // publish flag.
            Protocol request = this.server.getProtocolTranscoder().newProtocol("REQUEST_VIDEO_TOKEN");
            request.setString("CHANNEL_NAME", this.channel.getChannelName());
            request.setBoolean("PUBLISH_RIGHT", publishRight);
            this.server.put(request);
            return;
        } catch(VideoChatProtocolCommunicatorException ee) {
        }
    }

}
