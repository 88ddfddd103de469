// Stand-in for the old socket.io Java client's SocketIO: one connection, handed on to
// io.socket:socket.io-client 2.x (io.socket.client.Socket), reconnection off, websocket only:
// events emitted while the polling transport upgrades were seen lost with the netty-socketio
// server of the Licode stand-in.
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class SocketIO {
    private static volatile SSLContext sslContext;
    private final String url;
    private volatile Socket socket;

    public SocketIO(String url) throws MalformedURLException {
        new URL(url);
        this.url = url;
    }

    /** The context used for the https connections opened after this call. */
    public static void setDefaultSSLSocketFactory(SSLContext context) {
        sslContext = context;
    }

    public void connect(final IOCallback callback) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[] {WebSocket.NAME};
        try {
            if (url.startsWith("https:") && sslContext != null) {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init((KeyStore) null);
                OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0])
                        .build();
                options.callFactory = client;
                options.webSocketFactory = client;
            }
            socket = IO.socket(url, options);
        } catch (URISyntaxException | java.security.GeneralSecurityException e) {
            callback.onError(new SocketIOException("Cannot connect to " + url, e));
            return;
        }
        socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(new SocketIOException(
                "Cannot connect to " + url + ": " + Arrays.toString(args),
                args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null)));
        // args: event name, the event's arguments, and the server's ack last if it asked for one
        socket.onAnyIncoming(args -> {
            int end = args.length;
            IOAcknowledge ack = null;
            if (end > 1 && args[end - 1] instanceof Ack) {
                Ack serverAck = (Ack) args[--end];
                ack = replies -> serverAck.call(jsonArgs(replies));
            }
            callback.on(String.valueOf(args[0]), ack, Arrays.copyOfRange(args, 1, end));
        });
        socket.connect();
    }

    /** A null ack emits without asking for one; null arguments go out as JSON null. */
    public void emit(String event, IOAcknowledge ack, Object... args) {
        Socket current = socket;
        if (current == null) {
            return;
        }
        if (ack == null) {
            current.emit(event, jsonArgs(args));
        } else {
            current.emit(event, jsonArgs(args), ack::ack);
        }
    }

    public void disconnect() {
        Socket current = socket;
        if (current != null) {
            current.disconnect();
        }
    }

    private static Object[] jsonArgs(Object[] args) {
        Object[] out = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null) {
                out[i] = JSONObject.NULL;
            }
        }
        return out;
    }
}
