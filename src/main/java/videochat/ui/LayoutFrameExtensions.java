/*
 * Null-safe equality for layout frames: two nulls are equal, a single null is not, and otherwise
 * height, width, x and y must all match.
 */
package videochat.ui;

import fm.icelink.webrtc.LayoutFrame;

public abstract class LayoutFrameExtensions {
    public static boolean equals(LayoutFrame frame1, LayoutFrame frame2) {
        if (frame1 == null || frame2 == null) {
            return frame1 == frame2;
        }
        return frame1.getHeight() == frame2.getHeight() &&
            frame1.getWidth() == frame2.getWidth() &&
            frame1.getX() == frame2.getX() &&
            frame1.getY() == frame2.getY();
    }
}
