// Stand-in for the chat server (in-process): channels with their members, video tokens from the
// Licode stand-in (one room per channel), the channel's video publisher list with each viewer's
// own block/volume settings, push-to-talk relay and the /whois command.
package chatserver;

import base.GroupChat;
import base.module.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import licode.LicodeServer;
import unnamed.StopEvent;

public class ChatServer {
    private final LicodeServer licode;
    private final Map<String, Map<GroupChat, Member>> channels = new HashMap<>();

    /** One user in one channel: publishing or not, and what this user set about others (by uid). */
    private static class Member {
        boolean publisher;
        final Set<Long> blocked = new LinkedHashSet<>();
        final Map<Long, Float> volumes = new HashMap<>();
    }

    public ChatServer(LicodeServer licode) {
        this.licode = licode;
    }

    public synchronized void join(String channel, GroupChat chat) {
        channels.computeIfAbsent(channel, c -> new LinkedHashMap<>()).putIfAbsent(chat, new Member());
    }

    /** The user leaves the channel: out of its publisher list (the others get the new list), its event delivery stops. */
    public synchronized void leave(String channel, GroupChat chat) {
        Map<GroupChat, Member> members = channels.getOrDefault(channel, new HashMap<>());
        Member member = members.remove(chat);
        if (member == null) {
            return;
        }
        chat.deliver(channel, new StopEvent());
        if (member.publisher) {
            sendPublisherLists(channel);
        }
    }

    /** A module set (or cleared) its token consumer: set gives a subscribe-only token and the list; cleared leaves the publisher list. */
    public synchronized void tokenConsumerChanged(String channel, GroupChat chat, boolean set) {
        Member member = channels.getOrDefault(channel, new HashMap<>()).get(chat);
        if (member == null) {
            return;
        }
        boolean wasPublisher = member.publisher;
        member.publisher = false;
        if (set) {
            sendToken(channel, chat, false);
            chat.deliver(channel, publisherList(channel, member));
        }
        if (wasPublisher) {
            sendPublisherLists(channel);
        }
    }

    /** A protocol a user put to the server. */
    public synchronized void receive(GroupChat from, Protocol protocol) {
        String channel = protocol.getString("CHANNEL_NAME");
        Map<GroupChat, Member> members = channels.get(channel);
        Member member = members == null ? null : members.get(from);
        if (member == null) {
            return;
        }
        if (protocol.isType("REQUEST_VIDEO_TOKEN")) {
            boolean publish = Boolean.TRUE.equals(protocol.getBoolean("PUBLISH_RIGHT"));
            if (publish && channel.equals(System.getProperty("videochatDeniedChannel"))) {
                Protocol denied = new Protocol("VIDEO_DENIED");
                denied.setString("CHANNEL_NAME", channel);
                denied.setString("TEXT", "videochat.denied");
                from.deliver(channel, denied);
                return;
            }
            sendToken(channel, from, publish);
            if (member.publisher != publish) {
                member.publisher = publish;
                sendPublisherLists(channel);
            }
        } else if (protocol.isType("VIDEO_PUSH_TO_TALK")) {
            for (GroupChat other : members.keySet()) {
                if (other != from) {
                    Protocol push = new Protocol("VIDEO_PUSH_TO_TALK");
                    push.setString("CHANNEL_NAME", channel);
                    push.setLong("UID", protocol.getLong("UID"));
                    push.setBoolean("PRESSED", protocol.getBoolean("PRESSED"));
                    other.deliver(channel, push);
                }
            }
        } else if (protocol.isType("VIDEO_SET_VOLUME")) {
            member.volumes.put(protocol.getLong("UID"), protocol.getFloat("AUDIO_VOLUME"));
        } else if (protocol.isType("BLOCK_VIDEO")) {
            if (Boolean.TRUE.equals(protocol.getBoolean("VIDEO_BLOCK_BOOL"))) {
                member.blocked.add(protocol.getLong("UID"));
            } else {
                member.blocked.remove(protocol.getLong("UID"));
            }
        }
    }

    /** A host command of a user; the result goes to that user's window. */
    public synchronized void command(GroupChat from, String command) {
        String[] parts = command.trim().split("\\s+");
        if (!parts[0].equals("/whois") || parts.length < 2) {
            from.showInWindow(command + ": command.unknown");
            return;
        }
        for (Map<GroupChat, Member> members : channels.values()) {
            for (GroupChat chat : members.keySet()) {
                if (chat.getNick().equals(parts[1])) {
                    from.showInWindow("/whois " + parts[1] + ": nick=" + chat.getNick() + " uid=" + chat.getUid());
                    return;
                }
            }
        }
        from.showInWindow("/whois " + parts[1] + ": whois.nosuchnick");
    }

    private void sendToken(String channel, GroupChat chat, boolean publish) {
        int duration = Integer.getInteger("videochatTokenDuration", 0);
        Protocol answer = new Protocol("VIDEO_TOKEN_ANSWER");
        answer.setString("CHANNEL_NAME", channel);
        answer.setString("VIDEO_TOKEN", licode.createToken(channel, chat.getNick(), publish ? "presenter" : "viewer", duration));
        chat.deliver(channel, answer);
    }

    private void sendPublisherLists(String channel) {
        channels.get(channel).forEach((chat, member) -> chat.deliver(channel, publisherList(channel, member)));
    }

    /** The channel's publishers as the viewer sees them (its own block and volume of each). */
    private Protocol publisherList(String channel, Member viewer) {
        List<Protocol> infos = new ArrayList<>();
        channels.get(channel).forEach((chat, member) -> {
            if (member.publisher) {
                Protocol info = new Protocol("VIDEO_PUBLISHER_INFO");
                info.setLong("UID", chat.getUid());
                info.setString("NICK", chat.getNick());
                info.setBoolean("VIDEO_BLOCK_BOOL", viewer.blocked.contains(chat.getUid()));
                info.setFloat("AUDIO_VOLUME", viewer.volumes.getOrDefault(chat.getUid(), 1.0F));
                infos.add(info);
            }
        });
        Protocol list = new Protocol("VIDEO_PUBLISHER_LIST");
        list.setString("CHANNEL_NAME", channel);
        list.setArray("VIDEO_PUBLISHER_INFO", infos);
        return list;
    }
}
