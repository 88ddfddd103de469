/*
 * Connects to a WebRTC signaling server over Socket.IO, keeps track of remote and local streams,
 * and relays offers, answers and candidates between those streams and the server. `init` makes the
 * connector usable. `connect` then calls `createToken`, which builds the URL, arms the
 * token-refresh timer, installs the named event handlers and opens the socket. On connect it sends
 * the token, and the token's acknowledgment sets permissions, ICE server data, room id,
 * peer-to-peer mode and the initial remote streams before `RoomObserver`s are told. Publishing,
 * unpublishing and subscribing each take one of two paths, chosen by `mPeerToPeer`. Every emit
 * goes through `mSocketLock`, so `disconnect` can null the socket while other threads are sending.
 */
package videochat.signaling;

import base.GroupChat;

import fm.EmptyFunction;
import fm.Log;
import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.LinkUpArgs;
import fm.icelink.webrtc.AudioCodec;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.VideoCodec;
import fm.icelink.webrtc.VideoStream;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import videochat.view.Callback;
import videochat.view.LocalMedia;

public class LicodeConnector implements VideoConnectorInterface, StreamDescription.StreamObserver {

    /**
     * Typed null used when no reply is wanted. `sendSDPSocket` passes it on to `emit` unchanged,
     * while `sendMessageSocket` replaces a null ack with a logging one.
     */
    public static final IOAcknowledge NO_ACK = null;

    // main socket
    public volatile SocketIO mSocket = null;
    /**
     * Handler for one named server event; `IOCallback.on` looks it up by name in `mSocketEvents`
     * and passes the raw arguments.
     */
    private interface IOEventHandler {
        void event(IOAcknowledge ack, Object... args);
    }
    /**
     * Used for the token refresh. The scheduled `TimerTask` itself is never cancelled, so `cancel`
     * turns the later `run` into a no-op instead.
     */
    private interface CancelableRunnable extends Runnable {
        void cancel();
    };
    /**
     * Filled by `configureSocketEvents` on every `createToken`. `put` replaces entries under the
     * same names, so repeated connects do not pile up handlers.
     */
    private HashMap<String, IOEventHandler> mSocketEvents = new HashMap<>();
    /**
     * Guards every read-then-emit on `mSocket` and the null-out in `disconnect`, so an emit never
     * runs on a socket being torn down.
     */
    private final Object mSocketLock = new Object();

    /**
     * Moves from kUninitialized (until `init`) to kDisconnected, kConnecting (`connect`),
     * kConnected (successful token ack), kDisconnecting and back to kDisconnected.
     */
    public volatile State mState = State.kUninitialized;

    public JSONObject mTurnServer;
    public String mStunServerUrl;
    /**
     * Only set from the token response's `defaultVideoBW`; it stays 0 when the server omits it.
     */
    public int mDefaultVideoBW;
    /**
     * Defaults are 75 and 25, in the kbps units that `setBandwidthLimits` takes. A `maxVideoBW` in
     * the token response overwrites the video value.
     */
    public int mMaxVideoBW = 75;
    public int mMaxAudioBW = 25;

    /**
     * Keyed by stream id. It is filled by the token ack (at most 10 entries) and by onAddStream,
     * and emptied by `createToken`, `disconnect` and onRemoveStream. `getRemoteStreams` hands out
     * this very map.
     */
    public ConcurrentHashMap<String,StreamDescription> mRemoteStream = new ConcurrentHashMap<>();
    /**
     * Keyed by the id the server returns in the publish ack. `unpublish` and `disconnect` do not
     * remove entries, so `isPublishing` stays true after them.
     */
    public ConcurrentHashMap<String,StreamDescription> mLocalStream = new ConcurrentHashMap<>(); // to be published

    /**
     * Taken from the `id` field of a successful token response.
     */
    public String mRoomId;

    /**
     * Set from the token response's optional `p2p` flag, which defaults to false. It selects the
     * branch taken in `publish`, `unpublish` and `subscribe`.
     */
    private boolean mPeerToPeer;

    /**
     * A concurrent queue, so the `trigger*` loops can iterate while observers are added or removed
     * on other threads.
     */
    public Collection<RoomObserver> roomObservers = new ConcurrentLinkedQueue<>();
    {
        // Runs while each instance is constructed, so every new connector registers the codecs
        // again.
        prepareCodecs();
    }

    /**
     * Both permission flags are written only by `parseVideoTokenResponse`. `canPublish` gates
     * `publish`, `requestPublish` and the branch taken after a token refresh.
     */
    private boolean canPublish;
    private boolean mPermissionSubscribe;
    /**
     * The refresh armed most recently. It is replaced on each token that has a positive duration,
     * and cancelled by `disconnect`.
     */
    private CancelableRunnable mRefreshTokenRunnable;
    /**
     * Created as a daemon timer, so a pending refresh does not keep the JVM alive.
     */
    private final Timer mRefreshTimer = new Timer("token-refresh", true);
    /**
     * Defaults to "noname" in `init` and is passed into every stream created by `publish`.
     */
    private String mNick;

    /**
     * Registers factories for VP8 video and for opus audio at 48000 Hz with 2 channels. A factory
     * yields null when the codec constructor throws `ConnectorFailure`. Any other exception during
     * registration is only logged, leaving the codecs unregistered.
     */
    private void prepareCodecs() {
        try {
            VideoStream.registerCodec("VP8", new EmptyFunction<VideoCodec>() {
                public VideoCodec invoke() {
                    try {
                        return new Vp8Codec();
                    } catch (ConnectorFailure e) {
                        return null;
                    }
                }
            }, true);
            AudioStream.registerCodec("opus", 48000, 2, new EmptyFunction<AudioCodec>() {
                public AudioCodec invoke() {
                    try {
                        return new OpusCodec();
                    } catch (ConnectorFailure e) {
                        return null;
                    }
                }
            }, true);
        } catch (Exception exc) {
            Log.error("Could not properly initialize codecs.", exc);
        }
    }

    @Override
    public VideoConnectorInterface.State getState() {
        return mState;
    }

    /**
     * Counts kConnecting as connected. A second `connect` during the handshake therefore returns
     * early, and `addObserver` reports the room as connected before the token ack has arrived.
     */
    @Override
    public boolean isConnected() {
        return (mState == VideoConnectorInterface.State.kConnected || mState == VideoConnectorInterface.State.kConnecting);
    }

    /**
     * Must run before `connect`, which silently does nothing while the state is still
     * kUninitialized.
     */
    @Override
    public void init() {
        mState = State.kDisconnected;
        mNick = "noname";
    }

    @Override
    public void setBandwidthLimits(int videoMaxKbps, int audioMaxKbps){
        mMaxVideoBW = videoMaxKbps;
        mMaxAudioBW = audioMaxKbps;
    }

    /**
     * The state is set to kConnecting before the socket exists, so overlapping calls return early.
     * `onError` is run only by the socket's `onError` callback.
     */
    @Override
    public void connect(VideoStreamToken videoToken, Runnable onError) {
        if (mState == State.kUninitialized) {
            return;
        }
        if (isConnected()) {
            return;
        }

        mState = State.kConnecting;

        createToken(videoToken, onError);
    }

    /**
     * Re-arms the refresh timer and then sends the new token. An ack with at least two values
     * re-reads the permissions, and a failed status there disconnects. Whether or not the
     * permissions changed, observers then hear `onPublishAllowed` if publishing is still
     * permitted; otherwise the local links are closed.
     */
    @Override
    public void refreshVideoToken(VideoStreamToken token) {
        handleTokenRefresh(token);

        sendMessageSocket("refreshToken", token.toJson(), new IOAcknowledge() {

            @Override
            public void ack(Object... payload) {
                Log.info("Refresh token Acknowledge: " + Arrays.toString(payload));

                if(payload.length >= 2) {
                    parseVideoTokenResponse(payload[0].toString(), payload[1]);
                }

                if (canPublish) {
                    triggerPublishAllowed();
                }
                else{
                    unpublish();
                }
            }

        });
    }

    /**
     * Returns at once unless connecting or connected. Setting kDisconnecting first makes
     * re-entrant calls, including the socket's `onDisconnect` callback, return early.
     */
    @Override
    public void disconnect() {
        if (
            mState == State.kUninitialized ||
                mState == State.kDisconnected ||
                mState == State.kDisconnecting
        ) {
            return;
        }

        mState = State.kDisconnecting;

        // A pending token refresh would ask for a token after leaving.
        if(mRefreshTokenRunnable != null) {
            mRefreshTokenRunnable.cancel();
        }

        roomObservers.forEach(RoomObserver::onRoomDisconnected);

        // all streams should be removed
        for(StreamDescription stream : mRemoteStream.values()) {
            // Closes each remote stream and notifies observers. The map is cleared only after the
            // loop, so the iteration sees every entry.
            removeStream(stream);

            triggerStreamRemoved(stream);
        }
        mRemoteStream.clear();

        // unpublish
        if(mLocalStream.size() > 0) {
            // Closes local links, but `mLocalStream` is not cleared here.
            unpublish();
        }

        // The socket is nulled under the lock, so a concurrent send either finishes first or finds
        // null and drops its message.
        synchronized (mSocketLock) {
            if (mSocket != null) {
                mSocket.disconnect();
                mSocket = null;
            }
        }

        mState = State.kDisconnected;
    }

    /**
     * The token duration is in seconds: a duration of 300 schedules the task 300000 ms ahead,
     * where it asks observers for a new token via `onRequestRefreshToken`. A zero or negative
     * duration schedules nothing and leaves any earlier refresh armed.
     */
    public final void handleTokenRefresh(VideoStreamToken token) {
        if(token.getDuration() > 0) {
            if(mRefreshTokenRunnable != null) {
                mRefreshTokenRunnable.cancel();
            }

            mRefreshTokenRunnable = new CancelableRunnable() {
                private volatile boolean mIsActive = true;
                @Override
                public void run() {
                    if(!mIsActive) {
                        return;
                    }
                    triggerRequestVideoToken();
                }

                @Override
                public void cancel() {
                    mIsActive = false;
                }
            };
            // Runs once, when the token's duration has passed.
            final CancelableRunnable refresh = mRefreshTokenRunnable;
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refresh.run();
                }
            }, token.getDuration() * 1000L);

        }
    }

    public final void createToken(final VideoStreamToken videoToken, final Runnable onError) {
        try {
            final String host = videoToken.getHost();

            mRemoteStream.clear();
            // A static setter, so the default SSL context applies to every SocketIO instance made
            // afterwards.
            SocketIO.setDefaultSSLSocketFactory(getFactory());
            String protocol = "http";
            String urlWithProtocol;
            // build request URL with right protocol
            if (host.startsWith("https://") || host.startsWith("http://")) {
                urlWithProtocol = host;
            } else {
                if (GroupChat.getStaticParameter("videochatNoSsl") == null) {
                    urlWithProtocol = protocol + "s://" + host;
                } else {
                    urlWithProtocol = protocol  + "://" + host;
                }
            }

            handleTokenRefresh(videoToken);

            // Kept in a local variable so the callbacks below can tell whether they still belong
            // to the current socket.
            final SocketIO socket = new SocketIO(urlWithProtocol);
            mSocket = socket;
            // Handlers must be in place before `connect`, since events can arrive as soon as the
            // socket opens.
            configureSocketEvents();
            mSocket.connect(new IOCallback() {

                @Override
                public void onMessage(JSONObject message, IOAcknowledge ack) {
                    try {
                        Log.debug("Server said:"+ message.toString());
                    } catch (ConnectorFailure e) {
                    }
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {
                    try {
                        Log.debug("Server said: " + data);
                    } catch (ConnectorFailure e) {
                    }
                }

                @Override
                public void onError(SocketIOException socketIOException) {
                    try {
                        Log.error("Socket.onError",socketIOException);
                        // The handshake failed, so a later token may connect again.
                        if (mSocket == socket) {
                            mState = State.kDisconnected;
                        }
                        onError.run();
                    } catch (ConnectorFailure e) {
                    }
                }

                @Override
                public void onDisconnect() {
                    try {
                        Log.info("Connection terminated.");
                        // The server closed the socket: the room is left. After our own
                        // disconnect the socket is no longer the current one.
                        if (mSocket == socket) {
                            disconnect();
                        }
                    } catch (ConnectorFailure e) {
                    }
                }

                @Override
                public void onConnect() {
                    try {
                        Log.info("Connection established");
                        sendMessageSocket("licode_version", "2", null); // announce our protocol version
                        // send the signature
                        sendMessageSocket("token", videoToken.toJson(), new IOAcknowledge() {

                            @Override
                            public void ack(Object... args) {
                                Log.debug("Licode: createToken -> connect " + Arrays.toString(args));
                                String token_verified = args[0].toString();
                                try {
                                    parseVideoTokenResponse(token_verified, args.length > 1 ? args[1] : null);
                                    if (!"success".equalsIgnoreCase(token_verified)) {
                                        return;
                                    }
                                    JSONObject success = (JSONObject) args[1];
                                    if (success.has("turnServer")) {
                                        mTurnServer = success.getJSONObject("turnServer");
                                    }

                                    if (success.has("stunServerUrl")) {
                                        mStunServerUrl = success.getString("stunServerUrl");
                                    }

                                    if (success.has("defaultVideoBW")) {
                                        mDefaultVideoBW = success.getInt("defaultVideoBW");
                                    }

                                    if (success.has("maxVideoBW")) {
                                        mMaxVideoBW = success.getInt("maxVideoBW");
                                    }

                                    // The state becomes kConnected before `id` and `streams` are
                                    // read. If either is missing, the empty catch below leaves the
                                    // connector connected with no room notification.
                                    mState = State.kConnected;
                                    mRoomId = success.getString("id");

                                    boolean p2p = success.has("p2p") && success.getBoolean("p2p");
                                    mPeerToPeer = p2p;

                                    JSONArray streams = success.getJSONArray("streams");
                                    int i = 0;
                                    int length = streams.length();
                                    final int maxactivestreams = 10;

                                    // At most 10 initial streams are taken. With 14 in the
                                    // response, the first 10 are stored and announced, and the
                                    // other 4 are ignored until they show up through later events.
                                    for (; i < length && i < maxactivestreams; ++i) {
                                        StreamDescription stream = StreamDescription.parseJson(streams.getJSONObject(i));
                                        mRemoteStream.put(stream.getId(), stream);
                                        triggerStreamAdded(stream);
                                    }

                                    // notify
                                    for (final RoomObserver roomObserver : roomObservers) {
                                        // Sent after every `onStreamAdded`, with the live remote
                                        // map.
                                        roomObserver.onRoomConnected(getRemoteStreams());
                                    }

                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (ConnectorFailure e) {
                    }
                }

                @Override
                public void on(String event, IOAcknowledge ack, Object... args) {
                    // Unknown event names are only logged. Names registered with empty handlers
                    // are ignored quietly.
                    IOEventHandler handler = mSocketEvents.get(event);
                    Log.debug("Server triggered event '" + event + "'" + Arrays.toString(args));
                    if (handler != null) {
                        handler.event(ack, args);
                    } else {
                        Log.warn("Event not handled!");
                    }
                }

            });


        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the checked `NoSuchAlgorithmException` in an unchecked exception, so `createToken`
     * does not have to declare it.
     */
    private SSLContext getFactory() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private void configureSocketEvents() {
        try {
            mSocketEvents.put("onAddStream", new IOEventHandler() {

                @Override
                public void event(IOAcknowledge ack, Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject jsonArg = (JSONObject) args[0];

                        StreamDescription stream = StreamDescription.parseJson(jsonArg);

                        // ignore my own streams to come from server
                        if(!mLocalStream.containsKey(stream.getId())) {
                            mRemoteStream.put(stream.getId(), stream);
                            triggerStreamAdded(stream);
                        }
                    }
                }
            });

            mSocketEvents.put("signaling_message_erizo", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {
                    Log.debug("Receive signaling_message_erizo: " + Arrays.toString(args));
                    if(args.length > 0 && args[0] instanceof JSONObject){
                        try {
                            JSONObject data = (JSONObject) args[0];
                            StreamDescriptionInterface peer;
                            // A `peerId` field addresses a remote stream by that id. Otherwise the
                            // numeric `streamId` is turned into a string key for the local map.
                            // Messages for ids that are not present are dropped.
                            if (data.has("peerId")) {
                                peer = mRemoteStream.get(data.getString("peerId"));
                            } else {
                                peer = mLocalStream.get(String.valueOf(data.getLong("streamId")));
                            }
                            if (peer != null) {
                                peer.processSignalingMessage(data.get("mess"));
                            }
                        }
                        catch (Exception exc){
                            exc.printStackTrace();
                        }
                    }
                }
            });

            mSocketEvents.put("signaling_message_peer", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {
                    if(args.length > 0 && args[0] instanceof JSONObject){
                        try {
                            JSONObject data = (JSONObject) args[0];
                            String peerId = data.getString("peerSocket");
                            StreamDescriptionInterface peer;
                            // A `streamId` is looked up first among local streams, where we
                            // publish to the peer at `peerSocket`, and then among remote ones,
                            // where we subscribe. Messages without a `streamId` are ignored, and a
                            // missing `peerSocket` throws and is only printed.
                            if (data.has("streamId")) {
                                peer = mLocalStream.get(data.getString("streamId"));
                                if (peer != null) {
                                    peer.processSignalingMessagePeer(peerId, data.get("msg"));
                                } else {
                                    peer = mRemoteStream.get(data.getString("streamId"));
                                    if (peer != null) {
                                        StreamDescription remote = null;
                                        if (peer instanceof StreamDescription) {
                                            remote = (StreamDescription) peer;
                                        }
                                        if (remote != null) {
                                            if (data.has("peerSocket")) {
                                                // Stored so that `onStreamAnswerReady` can address
                                                // the answer to this peer.
                                                remote.peerSocket = data.getString("peerSocket");
                                            }
                                        }
                                        peer.processSignalingMessagePeer(peerId, data.get("msg"));
                                    }
                                }
                            }
                        }
                        catch (Exception exc){
                            exc.printStackTrace();
                        }
                    }
                } // event
            });

            mSocketEvents.put("publish_me", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {
                    // On incoming "publish_me"-Events from other peers, the offering peer is asking us to initiate a connection
                    if(args.length > 0 && args[0] instanceof JSONObject){
                        try {
                            JSONObject data = (JSONObject) args[0];
                            String streamId = data.getString("streamId");
                            final String peerSocket = data.getString("peerSocket");

                            // An unknown `streamId` yields null here, and the resulting exception
                            // is caught and printed below. Each outgoing message is tagged with
                            // the stream and peer socket, so the server can route it back to that
                            // peer.
                            StreamDescription localPeer = mLocalStream.get(streamId);
                            localPeer.createPeerConnection(peerSocket, new StreamDescriptionInterface.StreamSender() {
                                @Override
                                public void sendMessage(Object message) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("msg", message);
                                        obj.put("streamId", streamId);
                                        obj.put("peerSocket", peerSocket);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    sendSDPSocket("signaling_message", NO_ACK, obj, null);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // These events get empty handlers only so that they are not logged as unhandled.
            mSocketEvents.put("onDataStream", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {

                }
            });
            mSocketEvents.put("onUpdateAttributeStream", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {
                }
            });
            mSocketEvents.put("onRemoveStream", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        try {
                            JSONObject remove = (JSONObject) args[0];
                            // The server sends the id as a number, while the maps use string keys.
                            // Only streams found in the remote map are closed and reported to
                            // observers.
                            String id = String.valueOf(remove.getLong("id"));

                            StreamDescription alreadyRemoved = mRemoteStream.remove(id);
                            mLocalStream.remove(id);

                            if (alreadyRemoved != null) {
                                removeStream(alreadyRemoved);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mSocketEvents.put("disconnect", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {

                }
            });
            mSocketEvents.put("connection_failed", new IOEventHandler() {
                @Override
                public void event(IOAcknowledge ack, Object... args) {

                }
            });
        } catch (ConnectorFailure e) {
        }
    }

    /**
     * A null ack is replaced by one that only logs. The message travels as the single event
     * argument, and it is dropped without a log when there is no socket.
     */
    public final void sendMessageSocket(String name, Object message, IOAcknowledge ack) {
        if(ack == null){
            ack = new IOAcknowledge() {
                @Override
                public void ack(Object... payload) {
                    if(payload != null) {
                        Log.debug("LicodeConnector: No one interested in response: " + Arrays.toString(payload));
                    }
                }
            };
        }

        synchronized (mSocketLock) {
            // socket object might be already nulled by disconnect
            if (mSocket != null) {
                Log.debug("Emit " + name + " " + message);
                mSocket.emit(name, ack, new Object[]{message});
            }
        }
    }

    /**
     * Emits exactly two arguments, and `message2` is usually null. A call such as
     * `("signaling_message", json2, null, ack)` resolves to this overload.
     */
    public final void sendSDPSocket(String name, JSONObject message, JSONObject message2, IOAcknowledge ack) {
        synchronized (mSocketLock) {
            if(mSocket == null){
                Log.error("No socket defined!");
                return;
            }
            Log.debug("Emit "+name+" "+message+" "+message2);
            mSocket.emit(name, ack, new Object[]{message, message2});
        }
    }
    /**
     * A call such as `("signaling_message", NO_ACK, json, null)` resolves here, because `NO_ACK`
     * is typed `IOAcknowledge`, and so emits the two arguments `json` and null.
     */
    public final void sendSDPSocket(String name, IOAcknowledge ack, Object... args) {
        synchronized (mSocketLock) {
            if(mSocket != null){
                Log.debug("Emit "+name+" "+Arrays.toString(args));
                mSocket.emit(name, ack, args);
            } else {
                Log.error("No socket defined!");
            }
        }
    }

    /**
     * Sends one text message for the given stream id as a `sendDataStream` event, through the same
     * socket path and with a logging ack.
     */
    public final void sendDataSocket(String id, String message) {

        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("msg", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessageSocket("sendDataStream", json, null);
    }

    /**
     * Closes the stream first and then notifies observers. If there are none,
     * `triggerStreamRemoved` falls through to `destroy`.
     */
    public final void removeStream(StreamDescription stream) {
        try {
            stream.onClosing();
            triggerStreamRemoved(stream);
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public void unsubscribe(String streamId) {
        // Unknown ids are ignored. The stream stays in `mRemoteStream`; only the server is told.
        StreamDescription stream = mRemoteStream.get(streamId);
        if(stream != null) {
            disable(stream);
        }
    }

    @Override
    public void addObserver(RoomObserver roomObserver) {
        roomObservers.add(roomObserver);
        // notified in the same thread
        if (isConnected()) {
            // During kConnecting the map passed here may still be empty, because the initial
            // streams arrive with the token ack.
            roomObserver.onRoomConnected(
                    getRemoteStreams()
            );
        }
    }

    @Override
    public void removeObserver(RoomObserver roomObserver) {
        try {
            roomObservers.remove(roomObserver);
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public void publish(LocalMedia localMedia, final long ownUid, final Runnable streamPublished) {
        // `canPublish` is false until a token response grants publishing.
        if(!canPublish){
            throw new RuntimeException("Cannot publish");
        }

        // The stream starts with an empty id. The real id is assigned from the server's publish
        // ack before the stream enters `mLocalStream`.
        final StreamDescription stream = new StreamDescription("", false, true, true, false, null, mNick);
        stream.setLocalMedia(localMedia);

        // In peer-to-peer mode only an offer description is sent, and `streamPublished` runs as
        // soon as the id comes back. Actual peer connections are created later, one for each
        // `publish_me` event.
        if (mPeerToPeer) {
            // The uid travels as a stream attribute, as on the server path.
            JSONObject offer = stream.toJsonOffer("p2p");
            offer.getJSONObject("attributes").put("uid", ownUid);

            sendSDPSocket("publish", new IOAcknowledge() {
                @Override
                public void ack(Object... args) {
                    if(args.length > 0) {
                        String streamId = args[0].toString();
                        stream.setId(streamId);

                        mLocalStream.put(streamId, stream);
                        streamPublished.run();
                    }
                }
            }, offer, null);
            return;
        }

        // On the server path the SDP offer is created first. `streamPublished` runs only when the
        // link comes up, after `ackPublishMessage` has sent the offer.
        stream.createOffer(localMedia.getMedia(), new Callback<String>() {
            @Override
            public void call(String sdp) {
                try {
                    sendPublishMessage(stream, sdp, ownUid);
                } catch (ConnectorFailure e) {
                }
            }
        }, new SingleAction<LinkUpArgs>() {
            @Override
            public void invoke(LinkUpArgs args) {
                try {
                    streamPublished.run();
                } catch (ConnectorFailure e) {
                }
            }
        }, this);
    }

    /**
     * Describes an audio-and-video stream with no data or screen share, carrying the user id as an
     * attribute. The SDP is held until the ack brings the server's stream id.
     */
    private void sendPublishMessage(final StreamDescription stream, final String sdp, long ownUid) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "erizo");
            json.put("data", false);
            json.put("screen", false);

            JSONObject attributes = new JSONObject();
            attributes.put("uid", ownUid);
            json.put("attributes", attributes);

            json.put("audio", true);
            json.put("video", true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        sendSDPSocket("publish", new IOAcknowledge() {
            @Override
            public void ack(Object... msg) {
                try {
                    ackPublishMessage(stream, sdp, msg);
                } catch (ConnectorFailure e) {
                }
            }
        }, json, null);
    }

    private void ackPublishMessage(final StreamDescription stream, final String sdp, Object... msg) {
        // Without an id the stream is neither stored nor offered, so `streamPublished` never runs.
        if (msg.length == 0) {
            Log.error("Wrong args");
            return;
        }
        String streamId = msg[0].toString();
        stream.setId(streamId);

        mLocalStream.put(streamId, stream);

        JSONObject json2 = new JSONObject();
        try {
            json2.put("streamId", stream.getId());
            JSONObject msgObj = new JSONObject();
            msgObj.put("type", "offer");
            msgObj.put("sdp", sdp);

            // java client always do offers.
            int tiebreaker = (int) (Math.random() * 2147483645) + 1;
            msgObj.put("tiebreaker", tiebreaker);
            msgObj.put("offererSessionId", 106);

            msgObj.put("seq", 1);
            json2.put("msg", msgObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.info("SdpObserver#sendLocalDescription " + json2.toString());

        sendSDPSocket("signaling_message", json2, null, new IOAcknowledge() {

            @Override
            public void ack(Object... msg) {
                try {
                    Log.error("signaling_message ack: "+Arrays.toString(msg));
                } catch (ConnectorFailure e) {
                }

            }
        });
    }

    @Override
    public void unpublish() {
        // Only the links are closed; mLocalStream keeps its entries, so isPublishing stays true.
        // A p2p stream has a link per peer instead of its own, and only the server's unpublish
        // ends it in the room.
        for(StreamDescription stream : mLocalStream.values())
            try {
                if (mPeerToPeer) {
                    stream.closePeerConnections();
                    // The server is sent just the stream id as the single argument.
                    sendSDPSocket("unpublish", NO_ACK, stream.getId());
                } else {
                    stream.getLink().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void subscribe(final StreamDescriptionInterface stream) {
        try {
            // Own streams are skipped before the connection check, so they never cause an
            // exception.
            if(stream.isLocal()) {
                // don't subscribe our own streams
                return;
            }

            if(mState != State.kConnected) {
                throw new RuntimeException("Cannot subscribe while not connected");
            }

            // In peer-to-peer mode the receiving side is prepared before the request is sent, so
            // it exists when the publisher's offer arrives through `signaling_message_peer`.
            if(mPeerToPeer) {
                ((StreamDescription)stream).setObserver(this);
                stream.createPeerReceptor();

                sendSDPSocket("subscribe", NO_ACK, stream.toJson());

                return;
            }

            Log.debug("LicodeConnector: subscribe " + stream.toJson().toString());
            sendSDPSocket("subscribe", stream.toJson(), null, new IOAcknowledge() {
                public void ack(Object... args) {
                    Log.debug("ACK LicodeConnector: subscribe " + Arrays.toString(args));
                    // A non-null first value means the server accepted the subscription. Only then
                    // is a connection created, whose signaling goes out tagged with the stream id.
                    if (args.length != 0 && args[0] != null && !args[0].equals(JSONObject.NULL)) {
                        ((StreamDescription) stream).setObserver(LicodeConnector.this);
                        stream.createConnection(new StreamDescriptionInterface.StreamSender() {
                            @Override
                            public void sendMessage(Object message) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("msg", message);
                                    json.put("streamId", stream.getId());
                                    json.put("browser", "java-icelink");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sendSDPSocket("signaling_message", NO_ACK, json);


                            }
                        });
                    } else {
                        String code = "";
                        if (args.length >= 2) {
                            // On refusal the second value, when present, is taken as the error
                            // code for the log.
                            code = args[1].toString();
                        }
                        Log.error("Error subscribing to stream " + code);
                    }
                }
            });
        } catch (ConnectorFailure e) {
        }
    }

    public final void triggerStreamAdded(final StreamDescription stream) {
        try {
            Log.debug("Stream added: "+stream.getId());

            for (final RoomObserver roomObserver : roomObservers) {
                roomObserver.onStreamAdded(stream);
            }
        } catch (ConnectorFailure e) {
        }
    }

    /**
     * With no observers the stream goes to `destroy`, which has an empty body in this class.
     */
    public final void triggerStreamRemoved(final StreamDescription stream) {
        for (final RoomObserver roomObserver : roomObservers) {
            roomObserver.onStreamRemoved(stream);
        }
        if(roomObservers.size()==0){
            destroy(stream);
        }
    }

    public final void triggerPublishAllowed() {
        try {
            for (final RoomObserver roomObserver : roomObservers) {
                roomObserver.onPublishAllowed();
            }
        } catch (ConnectorFailure e) {
        }
    }

    /**
     * Reached through `onStreamAvailable` when a stream's media becomes usable.
     */
    public final void triggerMediaAvailable(final StreamDescriptionInterface stream) {
        try {
            for (final RoomObserver roomObserver : roomObservers) {
                roomObserver.onStreamMediaAvailable(stream);
            }
        } catch (ConnectorFailure e) {
        }
    }

    /**
     * Called by the refresh timer. Only observers can supply a new token, presumably back through
     * `refreshVideoToken`.
     */
    public final void triggerRequestVideoToken() {
        try {
            for (final RoomObserver roomObserver : roomObservers) {
                roomObserver.onRequestRefreshToken();
            }
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
    }

    @Override
    public void destroy(StreamDescriptionInterface stream) {
    }

    /**
     * Local streams are skipped. For remote ones only the id is sent, and the local map entry is
     * left untouched.
     */
    @Override
    public void disable(StreamDescriptionInterface streamDescription) {
        try {
            if(streamDescription.isLocal()){
                return;
            }

            sendSDPSocket("unsubscribe", NO_ACK, streamDescription.getId());
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public Map<String, StreamDescriptionInterface> getRemoteStreams() {
        try {
            // Returns the live concurrent map through a raw cast rather than a copy, so callers
            // see later changes and can also modify it.
            return (Map) mRemoteStream;
        } catch (ConnectorFailure e) {
            return null;
        }
    }

    @Override
    public boolean isPublishing() {
        try {
            // Stays true after `unpublish` or `disconnect`, because neither removes local entries.
            return mLocalStream.size() > 0;
        } catch (ConnectorFailure e) {
            return false;
        }
    }

    @Override
    public void setNick(String mNick) {
        try {
            this.mNick = mNick;
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public boolean requestPublish() {
        try {
            // Observers are notified on the calling thread before this returns true.
            if(canPublish) {
                triggerPublishAllowed();

                return true;
            }
            return false;
        } catch (ConnectorFailure e) {
            return false;
        }
    }

    /**
     * On success with a JSON response, both permission flags are replaced. A missing `permissions`
     * object yields false for both, unless the static parameter `videochatMasterCompatibility` is
     * set. Any non-success status logs the response and disconnects. A success status with a
     * non-JSON response leaves the permissions unchanged and does not disconnect.
     */
    public void parseVideoTokenResponse(String status, Object response) {
        boolean success = false;
        String error = "";
        try {
            success = "success".equalsIgnoreCase(status);
            if(success && response instanceof JSONObject) {
                JSONObject obj = (JSONObject) response;
                boolean subscribePerm = false;
                boolean publishPerm = false;
                if(obj.has("permissions")) {
                    JSONObject permissions = obj.getJSONObject("permissions");

                    // set the permissions
                    subscribePerm = permissions.has("subscribe") && permissions.getBoolean("subscribe");
                    publishPerm = permissions.has("publish") && permissions.getBoolean("publish");
                }
                else{
                    if(GroupChat.getStaticParameter("videochatMasterCompatibility") != null) {
                        // compatibility mode: all permissions are granted
                        subscribePerm = true;
                        publishPerm = true;
                    }
                }

                mPermissionSubscribe = subscribePerm;
                canPublish = publishPerm;
            }
            else{
                // If the response is null, this throws; the catch below logs it and the disconnect
                // still follows.
                error = response.toString();
            }
        } catch (Exception exc) {
            Log.error("response", exc);
        }

        if(!success) {
            Log.error("Token failed: " + error);

            disconnect();
        }
    }

    @Override
    public void onPause() {
        // not implemented
    }

    @Override
    public void onResume() {
        // not implemented
    }

    @Override
    public void post(Runnable runnable) {
        // not implemented
    }

    @Override
    public boolean isPublishAllowed() {
        return canPublish;
    }

    @Override
    public void onStreamAvailable(StreamDescription streamDescription) {
        try {
            triggerMediaAvailable(streamDescription);
        } catch (ConnectorFailure e) {
        }
    }

    @Override
    public void onStreamAnswerReady(StreamDescription streamDescription, Object msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("streamId", streamDescription.getId());
            json.put("peerSocket", streamDescription.peerSocket);
            json.put("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendSDPSocket("signaling_message", NO_ACK, json, null);
    }

    @Override
    public void onStreamCandidateFound(StreamDescription streamDescription, Candidate candidate) {
        JSONObject json = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            JSONObject candidateDescription = new JSONObject();
            candidateDescription.put("candidate", candidate.getSdpCandidateAttribute());
            candidateDescription.put("sdpMLineIndex", candidate.getSdpMediaIndex());
            candidateDescription.put("sdpMid", JSONObject.NULL);

            obj.put("type", "candidate");
            obj.put("candidate", candidateDescription);
            json.put("streamId", streamDescription.getId());
            json.put("msg", obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        sendSDPSocket("signaling_message", NO_ACK, json, null);
    }

}
