// Stand-in for IceLink's Link: a peer connection on loopback. initialize opens a server socket,
// the offer/answer SDP names its port, and accepting an offer connects to the port the offer names
// (the answerer connects). Messages on the connection are a 4-byte big-endian length and an RTP or
// RTCP packet. The link's streams carry the media; the link counts sequence gaps of the RTP it
// receives and sends a receiver report about once a second. Callbacks run on the link's threads.
package fm.icelink;

import fm.Log;
import fm.NullableInteger;
import fm.SingleAction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Link {
    private static final long INACTIVITY_TIMEOUT = 10000;
    private static final Pattern MEDIA_PORT = Pattern.compile("m=video (\\d+)");
    private static final Pattern CANDIDATE_PORT = Pattern.compile("(\\d+) typ ");
    private static volatile boolean inactivityTimerEnabled = true;

    private final List<SingleAction<LinkUpArgs>> onUp = new CopyOnWriteArrayList<>();
    private final List<SingleAction<LinkDownArgs>> onDown = new CopyOnWriteArrayList<>();
    private final List<SingleAction<LinkCandidateArgs>> onCandidate = new CopyOnWriteArrayList<>();
    private final List<SingleAction<LinkReceiveRTCPArgs>> onReceiveRTCP = new CopyOnWriteArrayList<>();
    private final List<SingleAction<UnhandledExceptionArgs>> onUnhandledException = new CopyOnWriteArrayList<>();
    private final List<Integer> candidatePorts = new CopyOnWriteArrayList<>();
    private String peerId;
    private CandidateMode candidateMode = CandidateMode.Early;
    private int earlyCandidatesTimeout = 1000;
    private Stream[] streams = new Stream[0];
    private ServerSocket serverSocket;
    private int port;
    private ScheduledExecutorService executor;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;
    private volatile long lastReceived;
    private volatile int reportedVideoLost;
    // Only touched on the executor thread.
    private boolean remoteAccepted;
    private boolean up;
    // Receiver statistics, guarded by this.
    private int lastSequenceNumber = -1;
    private int lostSinceReport;
    private int receivedSinceReport;
    private int cumulativeLost;

    /** The inactivity timer (on by default) takes down a link that received nothing for 10 s. */
    public static void setInactivityTimerEnabled(boolean enabled) {
        inactivityTimerEnabled = enabled;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setCandidateMode(CandidateMode mode) {
        candidateMode = mode;
    }

    public int getEarlyCandidatesTimeout() {
        return earlyCandidatesTimeout;
    }

    public void addOnUp(SingleAction<LinkUpArgs> action) {
        onUp.add(action);
    }

    public void addOnDown(SingleAction<LinkDownArgs> action) {
        onDown.add(action);
    }

    public void addOnCandidate(SingleAction<LinkCandidateArgs> action) {
        onCandidate.add(action);
    }

    public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> action) {
        onReceiveRTCP.add(action);
    }

    public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> action) {
        onUnhandledException.add(action);
    }

    /** The servers are never contacted: the stand-in works on loopback only. */
    public void initialize(String[] serverAddresses, String[] usernames, String[] passwords, String[] realms,
            Stream[] streams, SingleAction<Link> onComplete) throws IOException {
        // Media travels over one loopback TCP connection made to this server socket, whereas
        // IceLink's Link runs ICE connectivity checks between candidate addresses.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        this.streams = streams.clone();
        executor = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "link-" + port));
        for (Stream stream : this.streams) {
            stream.attach(this);
        }
        daemon(this::acceptConnection, "link-accept-" + port).start();
        executor.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
        executor.execute(() -> raise(onComplete, this));
    }

    public void createOffer(CreateArgs args) {
        executor.execute(() -> create(args, true));
    }

    public void createAnswer(CreateArgs args) {
        executor.execute(() -> create(args, false));
    }

    public void accept(AcceptArgs args) {
        executor.execute(() -> acceptDescription(args));
    }

    /** Only the candidate's port is used; the address is always loopback. */
    public void addRemoteCandidate(Candidate candidate) {
        Matcher m = CANDIDATE_PORT.matcher(String.valueOf(candidate.getSdpCandidateAttribute()));
        if (m.find()) {
            candidatePorts.add(Integer.parseInt(m.group(1)));
        }
    }

    public void close() {
        down("link closed");
    }

    /** Packets lost as last reported by the remote side: {audio, video}. */
    public int[] getInboundPacketsLostRTP() {
        return new int[] {0, reportedVideoLost};
    }

    void write(byte[] message) {
        DataOutputStream o = out;
        if (o == null || closed) {
            return;
        }
        try {
            synchronized (o) {
                o.writeInt(message.length);
                o.write(message);
                o.flush();
            }
        } catch (IOException e) {
            // The reader sees the closed connection and takes the link down.
        }
    }

    private void create(CreateArgs args, boolean offer) {
        if (closed) {
            raise(args.onFailure, new CreateFailureArgs(new IllegalStateException("link closed")));
        } else {
            boolean sendsVideo = false;
            for (Stream stream : streams) {
                sendsVideo |= stream.sendsVideo();
            }
            OfferAnswer offerAnswer = new OfferAnswer();
            offerAnswer.setIsOffer(offer);
            // This SDP has only a video media line and no ICE credentials (ice-ufrag, ice-pwd),
            // which IceLink's Link writes into its offers and answers.
            offerAnswer.setSdpMessage("v=0\r\no=- " + ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE)
                    + " 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nm=video " + port + " TCP/RTP "
                    + RTPPacket.PAYLOAD_TYPE + "\r\n" + (sendsVideo ? "a=sendrecv" : "a=recvonly") + "\r\n");
            Candidate candidate = new Candidate();
            candidate.setSdpMediaIndex(new NullableInteger(0));
            // Only this one loopback host candidate is ever raised, whereas IceLink's Link raises
            // a candidate for each address it gathers, including server reflexive and relay ones
            // from the given servers.
            candidate.setSdpCandidateAttribute("candidate:1 1 tcp 2130706431 127.0.0.1 " + port + " typ host");
            if (candidateMode == CandidateMode.Early) {
                raiseAll(onCandidate, new LinkCandidateArgs(candidate));
            }
            raise(args.onSuccess, new CreateSuccessArgs(offerAnswer));
            if (candidateMode == CandidateMode.Late) {
                raiseAll(onCandidate, new LinkCandidateArgs(candidate));
            }
        }
        raise(args.onComplete, new CreateCompleteArgs());
    }

    private void acceptDescription(AcceptArgs args) {
        try {
            Matcher m = MEDIA_PORT.matcher(String.valueOf(args.offerAnswer.getSdpMessage()));
            if (closed) {
                throw new IOException("link closed");
            }
            if (!m.find()) {
                throw new IOException("no video media line in the remote description");
            }
            if (args.offerAnswer.isOffer()) {
                connect(Integer.parseInt(m.group(1)));
            }
        } catch (IOException e) {
            raise(args.onFailure, new AcceptFailureArgs(e));
            raise(args.onComplete, new AcceptCompleteArgs());
            return;
        }
        remoteAccepted = true;
        raise(args.onSuccess, new AcceptSuccessArgs(args.offerAnswer));
        raise(args.onComplete, new AcceptCompleteArgs());
        checkUp();
    }

    private void connect(int offerPort) throws IOException {
        IOException failure = null;
        candidatePorts.add(0, offerPort);
        for (int p : candidatePorts) {
            try {
                connected(new Socket(InetAddress.getLoopbackAddress(), p));
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private void acceptConnection() {
        try {
            Socket s = serverSocket.accept();
            serverSocket.close();
            executor.execute(() -> {
                try {
                    connected(s);
                    checkUp();
                } catch (IOException e) {
                    down("media connection failed: " + e);
                }
            });
        } catch (IOException | RejectedExecutionException e) {
            // The link was closed first.
        }
    }

    private void connected(Socket s) throws IOException {
        if (closed || socket != null) {
            s.close();
            return;
        }
        s.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        socket = s;
    }

    private void checkUp() {
        if (up || closed || !remoteAccepted || socket == null) {
            return;
        }
        up = true;
        lastReceived = System.currentTimeMillis();
        Socket s = socket;
        daemon(() -> read(s), "link-read-" + port).start();
        raiseAll(onUp, new LinkUpArgs(peerId));
        for (Stream stream : streams) {
            stream.linkUp();
        }
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                lastReceived = System.currentTimeMillis();
                try {
                    receive(message);
                } catch (RuntimeException e) {
                    unhandled(e);
                }
            }
        } catch (IOException e) {
            down("media connection closed");
        }
    }

    private void receive(byte[] message) {
        if (RTCPPacket.isRTCP(message)) {
            RTCPPacket[] packets = {RTCPPacket.parse(message)};
            if (packets[0] instanceof RTCPReportPacket) {
                for (RTCPReportBlock block : ((RTCPReportPacket) packets[0]).getReportBlocks()) {
                    reportedVideoLost = block.getCumulativeNumberOfPacketsLost();
                }
            }
            for (Stream stream : streams) {
                stream.receiveRTCP(packets);
            }
            raiseAll(onReceiveRTCP, new LinkReceiveRTCPArgs());
        } else {
            RTPPacket packet = RTPPacket.parse(message);
            synchronized (this) {
                if (lastSequenceNumber >= 0) {
                    int gap = (packet.getSequenceNumber() - lastSequenceNumber - 1) & 0xffff;
                    if (gap < 0x8000) {
                        lostSinceReport += gap;
                        cumulativeLost += gap;
                    }
                }
                lastSequenceNumber = packet.getSequenceNumber();
                receivedSinceReport++;
            }
            for (Stream stream : streams) {
                stream.receiveRTP(packet);
            }
        }
    }

    private void tick() {
        if (!up || closed) {
            return;
        }
        if (inactivityTimerEnabled && System.currentTimeMillis() - lastReceived > INACTIVITY_TIMEOUT) {
            down("nothing received for " + INACTIVITY_TIMEOUT / 1000 + " s (inactivity timer)");
            return;
        }
        RTCPReportBlock block;
        synchronized (this) {
            if (lastSequenceNumber < 0) {
                return;
            }
            int expected = lostSinceReport + receivedSinceReport;
            block = new RTCPReportBlock(expected == 0 ? 0 : (double) lostSinceReport / expected, cumulativeLost);
            lostSinceReport = 0;
            receivedSinceReport = 0;
        }
        write(new RTCPReportPacket(new RTCPReportBlock[] {block}).toBytes());
    }

    private void down(String reason) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (executor == null) {
            return;
        }
        closeQuietly(serverSocket);
        closeQuietly(socket);
        executor.execute(() -> {
            closeQuietly(socket);
            for (Stream stream : streams) {
                stream.linkDown();
            }
            if (up) {
                raiseAll(onDown, new LinkDownArgs(reason));
            }
            executor.shutdown();
        });
    }

    private <T> void raiseAll(List<SingleAction<T>> actions, T args) {
        for (SingleAction<T> action : actions) {
            raise(action, args);
        }
    }

    private <T> void raise(SingleAction<T> action, T args) {
        if (action == null) {
            return;
        }
        try {
            action.invoke(args);
        } catch (Exception e) {
            unhandled(e);
        }
    }

    private void unhandled(Exception e) {
        if (onUnhandledException.isEmpty()) {
            Log.error("Unhandled exception in link", e);
        }
        for (SingleAction<UnhandledExceptionArgs> action : onUnhandledException) {
            try {
                action.invoke(new UnhandledExceptionArgs(e));
            } catch (Exception e2) {
                Log.error("Exception in unhandled-exception handler of link", e2);
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
