// Stand-in for the host client's protocol receiver: protocols and the connection state.
package unnamed;

import base.module.Protocol;

public interface ProtocolReceiver {
    void treat(Protocol protocol);

    void setConnected(boolean connected);
}
