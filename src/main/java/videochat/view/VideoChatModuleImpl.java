/*
 * Connects one channel's video chat panel to a LicodeConnector and to the chat server's video
 * protocol messages. init builds the panel and registers the connector observer, a global-sound
 * listener and a task repeating every 1 ms that takes one UID at a time off pendingSubscriptions
 * and subscribes to it. Server events arrive through treat(IEventToken). Publisher lists rebuild
 * the remote widgets and queue subscriptions. Token answers connect the connector or refresh its
 * token. Push-to-talk messages toggle indicators. publishers, subscription sets and the queue are
 * shared between the server, connector and executor threads under subscriptionUpdateLock, and
 * disconnect tears all of it down.
 */
package videochat.view;

import base.GroupChat;
import base.GroupFrameStage;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;
import base.videochat.IVideoChatFrameStarter;

import fm.ConsoleLogProvider;
import fm.Log;
import fm.LogLevel;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.webrtc.LinkExtensions;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import unnamed.StopEvent;
import unnamed.Messages;
import unnamed.ConnectionEvent;
import unnamed.AppSettings;
import unnamed.ProtocolReceiver;

import videochat.signaling.LicodeConnector;
import videochat.signaling.StreamDescriptionInterface;
import videochat.signaling.VideoConnectorInterface;
import videochat.signaling.VideoPublisherInfo;
import videochat.signaling.VideoStreamToken;
import videochat.ui.LocalStreamWidget;
import videochat.ui.LocalVideoControlObserver;
import videochat.ui.RemoteStreamWidget;
import videochat.ui.VideoChatContainer;
import videochat.ui.VideoControllerObserver;

public class VideoChatModuleImpl implements IVideoChatFrameStarter, Module, ProtocolReceiver, IEventObserver {

    /**
     * Single connector for the module's lifetime; its monitor also pairs the publish-permission
     * check in startLocalMedia with the drain in onPublishAllowed.
     */
    private final VideoConnectorInterface connector = new LicodeConnector();

    private VideoChatContainer videoChatPanel;

    private VideoChatProtocolCommunicator protocolCommunicator;

    private Server server;

    private Channel channel;

    private String moduleID;

    /**
     * Keyed by publisher UID and replaced as a whole on each publisher list message; onStreamAdded
     * may also put mock entries from the connector's thread, hence the synchronized wrapper.
     */
    private Map<Long, VideoPublisherInfo> publisherList = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reassigned to the panel's widget map in addWidgets; push-to-talk messages and media arrival
     * look widgets up here by UID.
     */
    private Map<Long, RemoteStreamWidget> videoControllers = new HashMap<>();

    /**
     * One worker thread runs the subscription queue task; afterExecute reports exceptions that
     * FutureTask would otherwise keep inside the future.
     */
    private final ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(1) {
        @Override
        public void afterExecute(Runnable runnable, Throwable t) {
            super.afterExecute(runnable, t);
            // For tasks wrapped in a Future, t arrives as null because the wrapper catches the
            // exception itself, so it is read back from the future instead.
            if (t == null && runnable instanceof Future) {
                try {
                    Future<?> future = (Future<?>) runnable;
                    // Only a completed future is read, because get() on one still pending would
                    // block the worker; the periodic queue task completes only when it throws or
                    // is cancelled, and its later runs then stop.
                    if (future.isDone()) {
                        future.get();
                    }
                } catch (CancellationException ce) {
                    t = ce;
                } catch (ExecutionException ee) {
                    // Unwraps ExecutionException so the printed trace shows the task's own
                    // exception.
                    t = ee.getCause();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt(); // ignore/reset
                }
            }
            if (t != null) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Guards the check-and-mark steps on streamSubscriptions, streamsAwaitingMedia and
     * pendingSubscriptions done by the queue task and syncSubscriptions, and the replacement of
     * the publisher list with its widgets.
     */
    private final Object subscriptionUpdateLock = new Object();

    /**
     * Started and stopped on separate threads and handed to connector.publish once media is
     * available.
     */
    private final LocalMedia localMedia = new LocalMedia();

    /**
     * UIDs that doSubscribe has been called for; while a UID is here, neither syncSubscriptions
     * nor the queue task will subscribe to it again, until onStreamRemoved drops it.
     */
    private Set<Long> streamSubscriptions = new HashSet<>();

    /**
     * UIDs subscribed whose media has not arrived yet; cleared on onStreamMediaAvailable or
     * onStreamRemoved.
     */
    private Set<Long> streamsAwaitingMedia = Collections.synchronizedSet(new HashSet<>());

    /**
     * FIFO of UIDs to subscribe; the same UID can be queued more than once, and the queue task
     * discards repeats using the two sets above.
     */
    private Queue<Long> pendingSubscriptions = new LinkedBlockingQueue<>();

    /**
     * doPublish tasks waiting for the connector's publish permission, run by onPublishAllowed.
     */
    private Queue<Runnable> onPublishAllowedTasks = new LinkedBlockingQueue<>();

    private long ownUid;

    /**
     * Kept so disconnect removes the very listener instance that init added.
     */
    private PropertyChangeListener globalSoundListener;

    @Override
    public boolean init(String moduleID, Server server, Channel channel, Protocol initProtocol, Hashtable propertyObserver) {
        this.moduleID = moduleID;
        this.server = server;
        this.channel = channel;
        this.protocolCommunicator = new VideoChatProtocolCommunicator(server, channel);

        // -1 when the client config has no UID; it is sent in push-to-talk messages and to
        // connector.publish.
        ownUid = server.getClientConfig().getLongConfig("UID", -1L);

        IceLinkDisconnectTimerRemover.install();
        // Debug logging when AppSettings.debugLogging is set, otherwise warnings and above only.
        Log.setProvider(new ConsoleLogProvider(AppSettings.debugLogging ? LogLevel.Debug : LogLevel.Warn));
        Logger.getLogger("io.socket").setLevel(Level.WARNING);

        // Panel and connector are set up before this module becomes the token consumer and sound
        // listener, since the handlers that follow use videoChatPanel.
        initialize();

        // set module_token observer to consumer to receive video server auth token
        ((GroupChat) server).getVideoChatModuleTokenObserver(channel.getChannelName()).setConsumer(this);

        /* Attaches a listener on the PropertyChangeSupport
         * object of the Chat.
         * The listener is run if global sound is changed by user
         */
        globalSoundListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // The new value is unboxed, so the event must carry a Boolean.
                boolean soundOn = (Boolean) propertyChangeEvent.getNewValue();
                // Only streams the connector knows at the moment of the change are switched.
                connector.getRemoteStreams().values().forEach(sdi -> {
                    sdi.setAudioActive(soundOn);
                });
            }
        };
        GroupChat.propertySupport.addPropertyChangeListener("GLOBAL_SOUND", globalSoundListener);

        // subscription queue task
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Streams are collected under the lock but subscribed after it is released, so the
                // connector call runs outside subscriptionUpdateLock.
                List<StreamDescriptionInterface> streamsToSubscribe = new ArrayList<>();
                synchronized (subscriptionUpdateLock) {
                    // One UID per run; with a 1 ms delay between runs the queue drains at roughly
                    // one entry per millisecond.
                    Long subscriptionID = pendingSubscriptions.poll(); // removes first element from the queue
                    if (subscriptionID == null)
                        return;
                    // A UID already subscribed or awaiting media is dropped from the queue without
                    // action.
                    if (streamsAwaitingMedia.contains(subscriptionID)) {
                        return;
                    }
                    if (streamSubscriptions.contains(subscriptionID)) {
                        return;
                    }
                    // A publisher the connector doesn't know yet is dropped here; a later
                    // syncSubscriptions, such as the one in onStreamAdded, queues it again.
                    StreamDescriptionInterface streamToSubscribe = findStream(subscriptionID);
                    if (streamToSubscribe == null) {
                        return;
                    }
                    // Marked before the lock is released, so the next run discards any repeat of
                    // this UID still in the queue.
                    streamsAwaitingMedia.add(subscriptionID);
                    streamsToSubscribe.add(streamToSubscribe);
                }
                for (StreamDescriptionInterface item : streamsToSubscribe) {
                    doSubscribe(item);
                }
            }
        }, 1, 1, TimeUnit.MILLISECONDS);

        return true;
    }

    /**
     * The panel is created before the connector is initialized, so connector callbacks find
     * videoChatPanel set.
     */
    private final void initialize() {
        initializeVideoChatPanel();
        initializeConnector();
    }

    /**
     * Records the UID under the lock before calling the connector, so a concurrent
     * syncSubscriptions won't queue it again.
     */
    private final void doSubscribe(StreamDescriptionInterface stream) {
        Log.info("Subscribing to " + stream.getUid());

        // store subscription locally
        Long id = stream.getUid();
        synchronized (subscriptionUpdateLock) {
            streamSubscriptions.add(id);
        }
        // make api call
        connector.subscribe(stream);
    }

    @Override
    public String getModuleID() {
        return moduleID;
    }

    @Override
    public boolean ignoreForReuseWindowCount() {
        return true;
    }

    @Override
    public void kill() {
        Log.debug("videochat.view.VideoChatModuleImpl.kill()");
        // kill and setConnected(false) both lead to the same full teardown.
        disconnect();
    }

    @Override
    public boolean makesLayoutChanges() {
        return false;
    }

    @Override
    public void setConnected(boolean b) {
        if (!b) {
            disconnect();
        }
    }

    @Override
    public void start(String id, GroupChat server) {

    }

    @Override
    public void treat(Protocol protocol) {

    }

    /**
     * The token is requested with true while local media starts on another thread; the stream
     * itself is published only after media is up.
     */
    public void publish() {
        protocolCommunicator.requestVideoToken(true);
        startLocalMedia();
    }

    /**
     * Mirrors publish: token requested with false, then media stopped on its own thread.
     */
    public void unpublish() {
        protocolCommunicator.requestVideoToken(false);
        stopLocalMedia();
    }

    @Override
    public boolean treat(IEventToken token) {
        // A Protocol token is dispatched first; a closed connection then tears down, and only a
        // StopEvent returns false to leave the observer list.
        if (token instanceof Protocol) {
            Protocol protocol = (Protocol) token;
            doTreat(protocol);
        }

        if (token instanceof ConnectionEvent && token.equals(ConnectionEvent.CLOSED)) {
            disconnect();
        } else if (token instanceof StopEvent) {
            // give up as Observer
            return false;
        }
        return true;
    }

    private final void doTreat(Protocol protocol) {
        // Message types other than these four are ignored.
        if (protocol.isType("VIDEO_PUBLISHER_LIST")) {
            handlePublisherListMessage(protocol);
        } else if (protocol.isType("VIDEO_PUSH_TO_TALK")) {
            handlePushToTalkMessage(protocol);
        } else if (protocol.isType("VIDEO_TOKEN_ANSWER")) {
            handleVideoTokenResponseMessage(protocol);
        } else if (protocol.isType("VIDEO_DENIED")) {
            // Video not allowed in this room!
            String message = protocol.getString("TEXT");
            ((GroupChat) server).sendButlerMessage(channel.getChannelName(), message);
        }
    }

    /**
     * Also reached from onRoomDisconnected on the connector's thread. The token consumer is
     * cleared first so no further token answers reach this module, then the UI, sound listener,
     * remote subscriptions, connector and local state are released.
     */
    private final void disconnect() {
        ((GroupChat) server).getVideoChatModuleTokenObserver(channel.getChannelName()).setConsumer(null);

        channel.getVideoChatContainer().removeAll();
        videoChatPanel.getLocalStreamControl().dispose();
        GroupChat.propertySupport.removePropertyChangeListener("GLOBAL_SOUND", globalSoundListener);
        // Each remote stream is unsubscribed by its connector id before the connector itself
        // disconnects.
        connector.getRemoteStreams().values().forEach(stream -> {
            connector.unsubscribe(stream.getId());
        });
        connector.disconnect();
        publisherList.clear();
        videoControllers.clear();
        // Stops the periodic queue task; a run already in progress still completes.
        scheduledExecutor.shutdown();

        streamSubscriptions.clear();
        streamsAwaitingMedia.clear();
        pendingSubscriptions.clear();
        onPublishAllowedTasks.clear();
    }

    private final void handleVideoTokenResponseMessage(Protocol protocol) {
        // Token answers are dropped while a connection is being established.
        if (connector.getState().equals(VideoConnectorInterface.State.kConnecting)) {
            return; // ignore token answers while a connection is being established
        }

        VideoStreamToken videoToken = VideoStreamToken.fromString(protocol.getString("VIDEO_TOKEN"));
        if (!connector.isConnected()) {
            // On first token the connector connects; the callback posts the connect-error text to
            // the channel.
            connector.connect(videoToken, () -> {
                ((GroupChat) server).sendButlerMessage(channel.getChannelName(), Messages.get("videochat.error.connect"));
            });
        } else {
            // When already connected, the fresh token replaces the old one instead of
            // reconnecting; onRequestRefreshToken leads here.
            connector.refreshVideoToken(videoToken);
        }
    }

    private final void handlePushToTalkMessage(Protocol protocol) {
        if (videoControllers == null) return;

        Long uid = protocol.getLong("UID");
        Boolean pushToTalkActive = protocol.getBoolean("PRESSED");
        // UIDs without a widget, for example any left out of the publisher list, are ignored.
        RemoteStreamWidget vpc = videoControllers.get(uid);
        if (vpc != null)
            vpc.setPushToTalkIndicatorVisibility(pushToTalkActive);
    }

    /**
     * The publisher list is replaced as a whole, in server order, without the entry whose nick
     * equals our own. A UID appearing twice throws IllegalStateException. Widgets are created
     * before subscriptions are synced, because media arrival looks up the widget by UID; the
     * whole update holds subscriptionUpdateLock, so the connector's thread cannot subscribe to
     * a publisher of the new list before its widget exists.
     */
    private final void handlePublisherListMessage(Protocol protocol) {
        synchronized (subscriptionUpdateLock) {
            // Collected into a LinkedHashMap so iteration keeps the server's order; the merge
            // function throws instead of keeping one of two entries for the same UID.
            publisherList = Collections.synchronizedMap(protocol.getArray("VIDEO_PUBLISHER_INFO").stream()
                    .map(entry -> VideoPublisherInfo.fromProtocol((Protocol) entry))
                    .filter(videoPublisherInfo -> !videoPublisherInfo.getNick().equals(this.server.getNick()))
                    .collect(Collectors.toMap(VideoPublisherInfo::getUid, Function.identity(), (k1, k2) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", k1));
                    }, LinkedHashMap::new)));

            // Returns the UIDs whose widgets were just created; widgets for UIDs no longer listed
            // are removed.
            Set<Long> addedStreams = updatePublisherList(publisherList);
            // Only new widgets get initial states and observers, so existing widgets keep the
            // observers they already have.
            addWidgets(addedStreams);
            syncSubscriptions();
        }
    }

    private final void addWidgets(Set<Long> addedStreams) {
        // Re-read after updatePublisherList, because that call added widgets to the panel.
        videoControllers = videoChatPanel.getStreamWidgets();

        addedStreams.forEach(uid -> {
            // Each UID in addedStreams had a widget created by addNewStreams, so controller is
            // present here.
            RemoteStreamWidget controller = videoControllers.get(uid);
            VideoPublisherInfo publisherInfo = publisherList.get(uid);
            // A BLOCKED publisher starts with the block indicator on; a volume of exactly 0.0
            // starts muted.
            if (publisherInfo.getVideoState().equals(VideoPublisherInfo.VideoState.BLOCKED)) {
                controller.setVideoBlockState(true);
            }
            if (publisherInfo.getAudioVolume() == 0.0F) {
                controller.setAudioMuteState(true);
            }

            controller.addControllerObserver(new VideoControllerObserver() {
                @Override
                public void onAudioMuteToggle(Long streamId) {
                    StreamDescriptionInterface stream = findStream(streamId);
                    // A stream that is not known has no audio to switch.
                    if (stream == null) {
                        return;
                    }
                    // The widget mirrors the state after the toggle. For example, an active stream
                    // toggles to inactive, the widget shows muted and the server gets volume 0.0;
                    // the next toggle sends 1.0.
                    stream.toggleAudio();
                    controller.setAudioMuteState(!stream.isAudioActive());
                    if (stream.isAudioActive()) {
                        protocolCommunicator.sendSetVolume(streamId, 1.0F);
                    } else {
                        protocolCommunicator.sendSetVolume(streamId, 0.0F);
                    }
                }

                @Override
                public void onBlockStream(Long streamId) {
                    // Blocking and unblocking call the connector directly, bypassing the
                    // subscription queue, when the stream is known.
                    StreamDescriptionInterface stream = findStream(streamId);
                    if (stream != null) {
                        // Unsubscribes by the connector's stream id, not the publisher UID.
                        connector.unsubscribe(stream.getId());
                    }
                    controller.setVideoBlockState(true);
                    // The server is told about the block even when the connector doesn't know the
                    // stream.
                    protocolCommunicator.blockVideo(streamId, true);
                }

                @Override
                public void onUnblockStream(Long streamId) {
                    StreamDescriptionInterface stream = findStream(streamId);
                    if (stream != null) {
                        connector.subscribe(stream);
                    }
                    controller.setVideoBlockState(false);
                    protocolCommunicator.blockVideo(streamId, false);
                }
            });

            // Every rendered frame repaints the channel's stage.
            controller.addFrameListener(image -> {
                ((GroupFrameStage) channel).stage.repaint();
            });
        });
    }

    private final void initializeConnector() {
        connector.addObserver(new VideoConnectorInterface.RoomObserver() {
            @Override
            public void onRoomConnected(Map<String, StreamDescriptionInterface> initialStreamDescriptions) {
                // The initial stream map is not used directly; syncSubscriptions finds streams
                // through findStream.
                syncSubscriptions();
            }

            @Override
            public void onRoomDisconnected() {
                // Full teardown first, then the local camera and microphone are stopped.
                disconnect();
                stopLocalMedia();
            }

            @Override
            public void onPublishAllowed() {
                // Holds the same connector lock that startLocalMedia holds while it checks and
                // enqueues. A doPublish added just before permission arrives is therefore still
                // run here. Each task is taken off the queue as it runs, so it runs once.
                synchronized (connector) {
                    Runnable task;
                    while ((task = onPublishAllowedTasks.poll()) != null) {
                        task.run();
                    }
                }
            }

            @Override
            public void onStreamAdded(StreamDescriptionInterface stream) {
                // With the compatibility parameter set, a stream the publisher list doesn't name
                // gets a mock entry and widget, so it can be subscribed without a publisher list
                // message.
                if (GroupChat.getStaticParameter("videochatMasterCompatibility") != null && !publisherList.keySet().contains(stream.getUid())) {
                    publisherList.put(stream.getUid(), VideoPublisherInfo.newMockEntry(stream.getUid()));
                    addWidgets(updatePublisherList(publisherList));
                }

                // A publisher whose stream just became known to the connector can now pass the
                // findStream filter and be queued.
                syncSubscriptions();
            }

            @Override
            public void onStreamRemoved(StreamDescriptionInterface stream) {
                synchronized (subscriptionUpdateLock) {
                    // Dropping the UID lets a later sync subscribe to it again, also when its media
                    // never arrived.
                    streamSubscriptions.remove(stream.getUid());
                    streamsAwaitingMedia.remove(stream.getUid());
                }
            }

            @Override
            public void onStreamMediaAvailable(StreamDescriptionInterface stream) {
                // Cleared before the sync below, so the UID is no longer treated as pending media.
                streamsAwaitingMedia.remove(stream.getUid());
                initializeRemoteVideo(stream.getUid(), stream.getLink());
                syncSubscriptions();

                // When audio is disabled in the applet config, each remote stream is muted as soon
                // as its media arrives.
                if (!((GroupChat) server).appletConfig.audioConfig.audioEnabled) {
                    stream.setAudioActive(false);
                }
            }

            @Override
            public void onStreamData(String jsonString, StreamDescriptionInterface remoteStream) {}

            @Override
            public void onRequestRefreshToken() {
                // Asks for a new token, passing whether publishing is currently allowed.
                protocolCommunicator.requestVideoToken(connector.isPublishAllowed());
            }
        });

        connector.init();
    }

    private final void syncSubscriptions() {
        synchronized (subscriptionUpdateLock) {
            // Candidates are publishers not yet subscribed, in SHOW state and known to the
            // connector. For example, with publishers 5 SHOW, 6 BLOCKED and 7 SHOW, subscriptions
            // {5} and the connector knowing all three, only 7 is queued.
            Set<Long> remoteStreams = publisherList.keySet();


            Set<Long> toSubscribe = remoteStreams.stream().filter(streamId -> !streamSubscriptions.contains(streamId))
                    .filter(streamId -> publisherList.get(streamId).getVideoState().equals(VideoPublisherInfo.VideoState.SHOW))
                    .filter(streamId -> findStream(streamId) != null)
                    .collect(Collectors.toSet());

            // A UID already waiting in the queue may be added again; the queue task discards the
            // repeat.
            pendingSubscriptions.addAll(toSubscribe);

            Set<Long> toUnsubscribe = new HashSet<>(streamSubscriptions);
            toUnsubscribe.removeAll(remoteStreams);
        }
    }

    private final void initializeRemoteVideo(Long uid, Link link) {
        try {
            // Any failure here, including a render provider of another type or no widget for the
            // UID, is logged and not rethrown.
            CustomVideoRenderProvider videoRenderProvider =
                    (CustomVideoRenderProvider) LinkExtensions.getLocalVideoRenderProvider(link);
            videoRenderProvider.addStreamObserver(videoControllers.get(uid));
        } catch (Exception e) {
            Log.error("Could not add remote video control", e);
        }
    }

    /**
     * Clears the channel's container, then builds the panel and its local widget, whose start and
     * stop controls drive publish and unpublish.
     */
    private final void initializeVideoChatPanel() {
        Container container = channel.getVideoChatContainer();
        container.removeAll();

        videoChatPanel = new VideoChatContainer(container, (GroupChat) server);

        // local stream control
        LocalStreamWidget localStreamWidget = videoChatPanel.initLocalStreamWidget();

        localStreamWidget.addControlObserver(new LocalVideoControlObserver() {
            @Override
            public void onStartStream() {
                // The widget shows the starting state before the token request and media start
                // begin.
                localStreamWidget.setState(LocalStreamWidget.LocalWidgetState.STREAM_STARTING);
                publish();
            }

            @Override
            public void onStopStream() {
                localStreamWidget.setState(LocalStreamWidget.LocalWidgetState.STREAM_DISABLED);
                unpublish();
            }

            @Override
            public void onPushToTalkPressed() {
                // Push-to-talk is announced to the server and then opens the local microphone;
                // release reverses both.
                protocolCommunicator.sendPushToTalk(true, ownUid);
                localMedia.unmuteAudio();
            }

            @Override
            public void onPushToTalkReleased() {
                protocolCommunicator.sendPushToTalk(false, ownUid);
                localMedia.muteAudio();
            }
        });

        localStreamWidget.addFrameListener(image -> {
            ((GroupFrameStage) channel).stage.repaint();
        });
    }

    private final Set<Long> updatePublisherList(Map<Long, VideoPublisherInfo> publisherList) {
        // New and obsolete streams are found by comparing against the widgets the panel currently
        // holds, not against the previous publisher list.
        Map<Long, RemoteStreamWidget> remoteStreamWidgets = videoChatPanel.getStreamWidgets();

        removeObsoleteStreams(publisherList, remoteStreamWidgets);

        return addNewStreams(publisherList, remoteStreamWidgets);
    }

    private final Set<Long> addNewStreams(Map<Long, VideoPublisherInfo> publisherList, Map<Long, RemoteStreamWidget> remoteStreamWidgets) {
        // Publishers without a widget, in the publisher list's order.
        Set<Long> newStreams = complement(remoteStreamWidgets.keySet(), publisherList.keySet());

        newStreams.forEach(item -> {
            VideoPublisherInfo publisherInfo = publisherList.get(item);
            RemoteStreamWidget widget = videoChatPanel.addRemoteVideoWidget(publisherInfo.getNick(), item);
            if (publisherInfo.getVideoState().equals(VideoPublisherInfo.VideoState.SHOW)) {
                widget.setState(RemoteStreamWidget.VideoPanelState.STREAM_STARTING);
            } else {
                // Any state other than SHOW gets the blocked panel state.
                widget.setState(RemoteStreamWidget.VideoPanelState.STREAM_BLOCKED);
            }
        });

        return newStreams;
    }

    /**
     * Returns the elements of the second set missing from the first, in the second set's order;
     * complement({1,2},{2,3,4}) gives {3,4}.
     */
    private final <T> Set<T> complement(Set<T> collection1, Set<T> collection2) {
        Set<T> complement = new LinkedHashSet<>(collection2);
        complement.removeAll(collection1);
        return complement;
    }

    private final void removeObsoleteStreams(Map<Long, VideoPublisherInfo> publisherList, Map<Long, RemoteStreamWidget> remoteStreamWidgets) {
        // Widgets whose UID is no longer among the publishers.
        Set<Long> streamsToBeRemoved = complement(publisherList.keySet(), remoteStreamWidgets.keySet());

        streamsToBeRemoved.forEach(videoChatPanel::removeRemoteVideoWidget);
    }

    /**
     * Linear search over the connector's remote streams by publisher UID; returns null when none
     * matches, and any one of them if several share a UID.
     */
    public StreamDescriptionInterface findStream(Long streamId) {
        return connector.getRemoteStreams().values().stream()
                .filter(s -> s.getUid().equals(streamId))
                .findAny()
                .orElse(null);
    }

    private final void startLocalMedia() {
        Log.debug("startLocalMedia");


        // Media starts on a new thread so the caller doesn't wait for the devices.
        Thread t = new Thread(() -> {
            localMedia.start(videoChatPanel.getLocalStreamControl(), new SingleAction<String>() {
                @Override
                public void invoke(String error) {
                    // A non-null error means media failed: it is logged and posted, the widget is
                    // disabled and a token without publishing is requested.
                    if (error != null) {
                        Log.error(error);

                        ((GroupChat) server).sendButlerMessage(channel.getChannelName(), Messages.get("videochat.error.startwebcam") + error);
                        videoChatPanel.getLocalStreamControl().setState(LocalStreamWidget.LocalWidgetState.STREAM_DISABLED);
                        protocolCommunicator.requestVideoToken(false);
                    } else {
                        // media is available, try to publish it
                        synchronized (connector) {
                            if (connector.isPublishAllowed()) {
                                doPublish();
                            } else {
                                onPublishAllowedTasks.add(VideoChatModuleImpl.this::doPublish);
                            }
                        }
                    }
                }
            });
        });
        t.start();
    }

    private final void doPublish() {
        // The callback moves the local widget to STREAM_RUNNING.
        connector.publish(localMedia, ownUid, () -> {
            videoChatPanel.getLocalStreamControl().setState(LocalStreamWidget.LocalWidgetState.STREAM_RUNNING);
        });
    }

    private final void stopLocalMedia() {
        Log.debug("stopLocalMedia");

        // Stops media on its own thread; errors are only logged.
        Thread t = new Thread(() -> {
            localMedia.stop(new SingleAction<String>() {
                @Override
                public void invoke(String error) {
                    if (error != null) {
                        Log.error(error);
                    }
                }
            });
        });
        t.start();
    }

}
