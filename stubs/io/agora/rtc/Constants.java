// Stand-in for Agora RTC's Constants (only the values the app uses).
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
