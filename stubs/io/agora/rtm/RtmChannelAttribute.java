// Stand-in for Agora RTM's RtmChannelAttribute (only used as a list element type).
package io.agora.rtm;

public class RtmChannelAttribute {
}
