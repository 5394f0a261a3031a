// Stand-in for Agora RTM's RtmClient: an in-process signalling client (no network).
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RtmClient {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final RtmClientListener listener;
    String userId;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        return new RtmClient(listener);
    }

    /**
     * Ignores the token and never calls the client listener, where the SDK verifies the login with
     * its servers and reports connection-state changes.
     */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        MAIN.post(() -> {
            if (userId == null || userId.trim().isEmpty()) {
                if (callback != null) callback.onFailure(new ErrorInfo(3, "invalid user id"));
                return;
            }
            this.userId = userId;
            if (callback != null) callback.onSuccess(null);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        MAIN.post(() -> {
            RtmChannel.leaveAll(this);
            userId = null;
            if (callback != null) callback.onSuccess(null);
        });
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener channelListener) {
        if (channelId == null || channelId.isEmpty()) {
            return null;
        }
        return new RtmChannel(this, channelId, channelListener);
    }
}
