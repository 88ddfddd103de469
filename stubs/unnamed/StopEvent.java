// Stand-in for the host client's stop event: the end of a channel's event delivery.
package unnamed;

import base.event.IEventToken;

public class StopEvent implements IEventToken {
}
