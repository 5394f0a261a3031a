// Stand-in for Agora RTM's RtmChannel: members and channel messages are shared within the process.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channels exist only inside this process in this stub. join, leave and sendMessage update the
 * shared map and call the other members' listeners on the main thread, whereas the SDK goes
 * through Agora's servers.
 */
public class RtmChannel {
    /** Not logged in: callers log in again and retry on this code. */
    private static final int ERR_NOT_LOGGED_IN = 102;

    /** channel id -> joined clients and the channel object each joined with (main thread only). */
    private static final Map<String, LinkedHashMap<RtmClient, RtmChannel>> CHANNELS = new HashMap<>();

    private final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    public void join(ResultCallback<Void> callback) {
        RtmClient.MAIN.post(() -> {
            if (client.userId == null) {
                if (callback != null) callback.onFailure(new ErrorInfo(ERR_NOT_LOGGED_IN, "not logged in"));
                return;
            }
            LinkedHashMap<RtmClient, RtmChannel> members = CHANNELS.get(channelId);
            if (members == null) {
                members = new LinkedHashMap<>();
                CHANNELS.put(channelId, members);
            }
            boolean isNew = members.put(client, this) == null;
            if (callback != null) callback.onSuccess(null);
            int count = members.size();
            if (listener != null) listener.onMemberCountUpdated(count);
            if (isNew) {
                RtmChannelMember member = new RtmChannelMember(client.userId, channelId);
                for (RtmChannel other : others(members)) {
                    other.listener.onMemberJoined(member);
                    other.listener.onMemberCountUpdated(count);
                }
            }
        });
    }

    public void leave(ResultCallback<Void> callback) {
        RtmClient.MAIN.post(() -> {
            if (!remove(client, channelId)) {
                if (callback != null) callback.onFailure(new ErrorInfo(1, "not in channel"));
                return;
            }
            if (callback != null) callback.onSuccess(null);
        });
    }

    /** Frees the channel object; the stand-in holds nothing to free. */
    public void release() {
    }

    /**
     * Only the other members joined in this process get the message, at once. Users elsewhere
     * never receive it.
     */
    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        RtmClient.MAIN.post(() -> {
            LinkedHashMap<RtmClient, RtmChannel> members = CHANNELS.get(channelId);
            if (members == null || !members.containsKey(client)) {
                if (callback != null) callback.onFailure(new ErrorInfo(1, "not in channel"));
                return;
            }
            if (callback != null) callback.onSuccess(null);
            RtmChannelMember from = new RtmChannelMember(client.userId, channelId);
            for (RtmChannel other : others(members)) {
                other.listener.onMessageReceived(message, from);
            }
        });
    }

    /** Members other than this client that have a listener. */
    private ArrayList<RtmChannel> others(LinkedHashMap<RtmClient, RtmChannel> members) {
        ArrayList<RtmChannel> list = new ArrayList<>();
        for (Map.Entry<RtmClient, RtmChannel> e : members.entrySet()) {
            if (e.getKey() != client && e.getValue().listener != null) list.add(e.getValue());
        }
        return list;
    }

    private static boolean remove(RtmClient client, String channelId) {
        LinkedHashMap<RtmClient, RtmChannel> members = CHANNELS.get(channelId);
        if (members == null || members.remove(client) == null) {
            return false;
        }
        if (members.isEmpty()) CHANNELS.remove(channelId);
        int count = members.size();
        RtmChannelMember member = new RtmChannelMember(client.userId, channelId);
        for (RtmChannel other : new ArrayList<>(members.values())) {
            if (other.listener == null) continue;
            other.listener.onMemberLeft(member);
            other.listener.onMemberCountUpdated(count);
        }
        return true;
    }

    static void leaveAll(RtmClient client) {
        for (String channelId : new ArrayList<>(CHANNELS.keySet())) {
            remove(client, channelId);
        }
    }
}
