// Stand-in for IceLink's GetMediaCompleteArgs: raised after success or failure; carries nothing.
package fm.icelink.webrtc;

public class GetMediaCompleteArgs {
}
