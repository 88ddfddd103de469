// Stand-in for the host client's video token observer of one channel: video token answers go
// to its consumer; setting a consumer asks the chat server for a token and the publisher list.
package base.videochat;

import base.event.IEventObserver;

import java.util.function.BiConsumer;

public class VideoChatModuleTokenObserver {
    private final BiConsumer<String, Boolean> onConsumerChange;
    private final String channelName;
    private volatile IEventObserver consumer;

    public VideoChatModuleTokenObserver(String channelName, BiConsumer<String, Boolean> onConsumerChange) {
        this.channelName = channelName;
        this.onConsumerChange = onConsumerChange;
    }

    public void setConsumer(IEventObserver consumer) {
        this.consumer = consumer;
        onConsumerChange.accept(channelName, consumer != null);
    }

    public IEventObserver getConsumer() {
        return consumer;
    }
}
