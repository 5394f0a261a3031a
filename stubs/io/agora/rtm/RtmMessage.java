// Stand-in for Agora RTM's RtmMessage (callers subclass it).
package io.agora.rtm;

public abstract class RtmMessage {
    public abstract String getText();

    public abstract void setText(String text);

    public abstract boolean isOfflineMessage();

    public abstract long getServerReceivedTs();
}
