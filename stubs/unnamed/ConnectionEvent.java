// Stand-in for the host client's connection events: CLOSED when the connection is lost.
package unnamed;

import base.event.IEventToken;

public enum ConnectionEvent implements IEventToken {
    CLOSED
}
