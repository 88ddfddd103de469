// Stand-in for IceLink's CreateVideoRenderProviderArgs: argument of the render provider factory.
package fm.icelink.webrtc;

public class CreateVideoRenderProviderArgs {
}
