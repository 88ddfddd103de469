// Stand-in for IceLink's LinkReceiveRTCPArgs: raised for each RTCP packet a link receives (the
// callers read the loss counters from the link itself).
package fm.icelink;

public class LinkReceiveRTCPArgs {
}
