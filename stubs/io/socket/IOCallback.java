// Stand-in for the old socket.io Java client's IOCallback: the connection's event receiver.
// SocketIO delivers every incoming event to on(...); the onMessage methods are only declared.
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
