// Stand-in for the host client of one user (the chat client's GroupChat): nick and uid, the
// link to the chat server, per-channel event delivery on a thread of its own, the video token
// observers, the user's window lines (butler messages, command results; also printed), pictures,
// settings (system properties) and the global sound switch (propertySupport, "GLOBAL_SOUND").
package base;

import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.ClientConfig;
import base.module.Protocol;
import base.module.ProtocolTranscoder;
import base.module.Server;
import base.util.Gender;
import base.videochat.VideoChatModuleTokenObserver;

import chatserver.ChatServer;

import java.awt.Component;
import java.awt.MediaTracker;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

public class GroupChat implements Server {
    public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

    public final AppletConfig appletConfig = new AppletConfig();

    private final ChatServer chatServer;
    private final String nick;
    private final ClientConfig clientConfig = new ClientConfig();
    private final ProtocolTranscoder protocolTranscoder = new ProtocolTranscoder();
    private final Map<String, List<IEventObserver>> observers = new ConcurrentHashMap<>();
    private final Map<String, VideoChatModuleTokenObserver> tokenObservers = new ConcurrentHashMap<>();
    private final List<String> windowLines = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> windowListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService eventThread;

    public static class AppletConfig {
        public final AudioConfig audioConfig = new AudioConfig();
    }

    public static class AudioConfig {
        public boolean audioEnabled = Boolean.parseBoolean(System.getProperty("audioEnabled", "true"));
    }

    public GroupChat(ChatServer chatServer, String nick, long uid) {
        this.chatServer = chatServer;
        this.nick = nick;
        clientConfig.setLongConfig("UID", uid);
        eventThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "events-" + nick);
            t.setDaemon(true);
            return t;
        });
    }

    public static String getStaticParameter(String name) {
        return System.getProperty(name);
    }

    @Override
    public String getNick() {
        return nick;
    }

    public long getUid() {
        return clientConfig.getLongConfig("UID", -1L);
    }

    @Override
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    @Override
    public ProtocolTranscoder getProtocolTranscoder() {
        return protocolTranscoder;
    }

    @Override
    public void put(Protocol protocol) {
        chatServer.receive(this, protocol);
    }

    public void join(String channelName) {
        chatServer.join(channelName, this);
    }

    public void leave(String channelName) {
        chatServer.leave(channelName, this);
    }

    /** Registers an observer for the channel's events (video token answers go to the token observer's consumer). */
    public void addEventObserver(String channelName, IEventObserver observer) {
        observers.computeIfAbsent(channelName, c -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /** Runs the task on this user's event thread, in order with the events. */
    public void runOnEventThread(Runnable task) {
        eventThread.execute(task);
    }

    /** Queues a channel event for this user's observers; delivered in order on this user's event thread. */
    public void deliver(String channelName, IEventToken token) {
        eventThread.execute(() -> {
            if (token instanceof Protocol && ((Protocol) token).isType("VIDEO_TOKEN_ANSWER")) {
                IEventObserver consumer = getVideoChatModuleTokenObserver(channelName).getConsumer();
                if (consumer != null) {
                    treat(consumer, token);
                }
                return;
            }
            List<IEventObserver> list = observers.getOrDefault(channelName, new ArrayList<>());
            for (IEventObserver observer : list) {
                if (!treat(observer, token)) {
                    list.remove(observer);
                }
            }
        });
    }

    private boolean treat(IEventObserver observer, IEventToken token) {
        try {
            return observer.treat(token);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return true;
        }
    }

    public VideoChatModuleTokenObserver getVideoChatModuleTokenObserver(String channelName) {
        return tokenObservers.computeIfAbsent(channelName, c -> new VideoChatModuleTokenObserver(c,
                (channel, set) -> chatServer.tokenConsumerChanged(channel, this, set)));
    }

    public void sendButlerMessage(String channelName, String text) {
        showInWindow(channelName + ": " + text);
    }

    /** Runs a host command (the chat server answers /whois); the result is shown in this user's window. */
    public void sendWithAppletCommands(String command, Object target) {
        chatServer.command(this, command);
    }

    /** Shows a line in this user's window (butler messages and command results) and prints it. */
    public void showInWindow(String line) {
        windowLines.add(line);
        System.out.println("[" + nick + "] " + line);
        windowListeners.forEach(l -> l.accept(line));
    }

    /** The lines this user's window received so far. */
    public List<String> getWindowLines() {
        return new ArrayList<>(windowLines);
    }

    public void addWindowListener(Consumer<String> listener) {
        windowListeners.add(listener);
    }

    /** A picture from the classpath or a file; a missing or unreadable one is not renderable. */
    public KImage getImage(String path, boolean cache, Component observer) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = GroupChat.class.getClassLoader().getResource(name);
        File file = new File(path);
        if (url == null && file.isFile()) {
            try {
                url = file.toURI().toURL();
            } catch (MalformedURLException e) {
                url = null;
            }
        }
        if (url == null) {
            return new KImage(null);
        }
        ImageIcon icon = new ImageIcon(url);
        return new KImage(icon.getImageLoadStatus() == MediaTracker.COMPLETE ? icon.getImage() : null);
    }

    public String getProfilePictureUrl(String nick, PhotoSize size, Object target) {
        return "pics/profile/" + nick + "_" + size.name().toLowerCase() + ".png";
    }

    public String getProfilePictureNoPicUrl(Gender gender, PhotoSize size, Object target) {
        return "pics/profile/nopic_" + gender.name().toLowerCase() + "_" + size.name().toLowerCase() + ".png";
    }
}
