// Stand-in for the old socket.io Java client's IOAcknowledge: the reply handler of an emitted
// event, or the handle by which an incoming event's ack is sent back.
package io.socket;

@FunctionalInterface
public interface IOAcknowledge {
    void ack(Object... args);
}
