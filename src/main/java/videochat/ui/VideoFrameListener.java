/*
 * Callback that VideoControl invokes with each newly decoded video frame.
 */
package videochat.ui;

import java.awt.Image;

public interface VideoFrameListener
{
    void onNewFrameSet(Image frame);
}
