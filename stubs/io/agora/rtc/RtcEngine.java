// Stand-in for Agora RTC's RtcEngine: no media; channel presence is shared by the engines of this process.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import io.agora.rtc.video.VideoCanvas;

/**
 * No media flows in this stub. Engines in one process see each other only through the shared
 * channel map, and every callback is posted to the main thread, whereas the SDK calls its handler
 * on its own worker thread.
 */
public class RtcEngine {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Random RANDOM = new Random();
    /** Already in a channel. */
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int USER_OFFLINE_QUIT = 0;

    /** channel name -> engines in it with their uid (main thread only). */
    private static final Map<String, LinkedHashMap<RtcEngine, Integer>> CHANNELS = new HashMap<>();

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private boolean speakerphone;
    private boolean localAudioMuted;
    /** The canvases handed over, kept as given (no video is drawn). */
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        return new RtcEngine(handler);
    }

    public static void destroy() {
        MAIN.post(CHANNELS::clear);
    }

    /**
     * Returns 0 and does nothing here, as do enableVideo and setLogFile.
     */
    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvases.put(remote.uid, remote);
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        MAIN.post(() -> { if (handler != null) handler.onAudioRouteChanged(enabled ? 3 : 1); });
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        // With uid 0 this stub draws a random positive uid itself, where the SDK has its server
        // assign one.
        uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        final int myUid = uid;
        MAIN.post(() -> {
            LinkedHashMap<RtcEngine, Integer> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new LinkedHashMap<>();
                CHANNELS.put(channelName, members);
            }
            ArrayList<Map.Entry<RtcEngine, Integer>> others = new ArrayList<>(members.entrySet());
            members.put(this, myUid);
            if (handler != null) handler.onJoinChannelSuccess(channelName, myUid, 0);
            for (Map.Entry<RtcEngine, Integer> other : others) {
                if (handler != null) handler.onUserJoined(other.getValue(), 0);
                if (other.getKey().handler != null) other.getKey().handler.onUserJoined(myUid, 0);
            }
        });
        return 0;
    }

    public int leaveChannel() {
        final String channelName = channel;
        if (channelName == null) {
            return 0;
        }
        channel = null;
        final int myUid = uid;
        MAIN.post(() -> {
            LinkedHashMap<RtcEngine, Integer> members = CHANNELS.get(channelName);
            if (members == null || members.remove(this) == null) {
                return;
            }
            if (members.isEmpty()) CHANNELS.remove(channelName);
            if (handler != null) handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            for (RtcEngine other : new ArrayList<>(members.keySet())) {
                if (other.handler != null) other.handler.onUserOffline(myUid, USER_OFFLINE_QUIT);
            }
        });
        return 0;
    }
}
