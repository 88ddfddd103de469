/*
 * Declares what a video room connection offers: its connection states, the callbacks a room
 * observer receives, and the calls for joining with a token, publishing the local camera,
 * subscribing to or dropping remote streams, and pausing or resuming.
 */
package videochat.signaling;

import java.util.Map;

import videochat.view.LocalMedia;

/**
 * Connection to a video room: joins it with a token, publishes the local media and subscribes to
 * the room's remote streams. Observers learn of the room's events.
 */
public interface VideoConnectorInterface {

    /**
     * These are the phases getState returns; a connector whose token the server refuses ends in
     * kDisconnected.
     */
    enum State {
        kUninitialized, kDisconnected, kConnecting, kConnected, kDisconnecting
    }

    interface RoomObserver {
        void onRoomConnected(Map<String, StreamDescriptionInterface> initialStreamDescriptions);

        void onRoomDisconnected();

        void onPublishAllowed();

        void onStreamAdded(StreamDescriptionInterface stream);

        void onStreamRemoved(StreamDescriptionInterface stream);

        void onStreamMediaAvailable(StreamDescriptionInterface stream);

        void onStreamData(String jsonString, StreamDescriptionInterface remoteStream);

        void onRequestRefreshToken();
    }

    State getState();

    boolean isConnected();

    void init();

    void setBandwidthLimits(int videoMaxKbps, int audioMaxKbps);

    /**
     * onError runs when the room cannot be reached, and connect may then be called again with
     * another token.
     */
    void connect(VideoStreamToken videoToken, Runnable onError);

    void refreshVideoToken(VideoStreamToken token);

    void disconnect();

    void unsubscribe(String streamId);

    void addObserver(RoomObserver roomObserver);

    void removeObserver(RoomObserver roomObserver);

    /**
     * streamPublished runs once the local stream is in the room, and subscribers read ownUid from
     * that stream's description.
     */
    void publish(LocalMedia localMedia, long ownUid, Runnable streamPublished);

    void unpublish();

    void subscribe(StreamDescriptionInterface stream);

    void setAudioEnabled(boolean enabled);

    void destroy(StreamDescriptionInterface stream);

    void disable(StreamDescriptionInterface streamDescription);

    Map<String, StreamDescriptionInterface> getRemoteStreams();

    boolean isPublishing();

    void setNick(String nick);

    boolean requestPublish();

    void onPause();

    void onResume();

    void post(Runnable runnable);

    boolean isPublishAllowed();
}
