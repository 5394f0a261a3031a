// Stand-in for Agora RTC's IRtcEngineEventHandler: the callbacks the stand-in engine reports.
package io.agora.rtc;

/**
 * This handler has far fewer callbacks than the SDK's, and these stats classes hold no fields.
 */
public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onAudioRouteChanged(int routing) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public static class RtcStats {
    }

    public static class LastmileProbeResult {
    }

    public static class LocalVideoStats {
    }

    public static class RemoteVideoStats {
    }

    public static class RemoteAudioStats {
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }
}
