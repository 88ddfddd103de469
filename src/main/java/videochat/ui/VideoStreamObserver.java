/*
 * Receiver of decoded frames; VideoControl implements it to store and display them.
 */
package videochat.ui;

import java.awt.Image;

public interface VideoStreamObserver
{
    void onFrameDecoded(Image videoFrame);
}
