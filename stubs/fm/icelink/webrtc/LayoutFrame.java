// Stand-in for IceLink's LayoutFrame: a rectangle, and the fitting of a frame into an area.
package fm.icelink.webrtc;

public class LayoutFrame {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public LayoutFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Contain: the largest centered rectangle of the frame's aspect; an unknown frame size gives the whole area. */
    public static LayoutFrame getScaledFrame(LayoutScale scale, int areaWidth, int areaHeight, int frameWidth,
            int frameHeight) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return new LayoutFrame(0, 0, areaWidth, areaHeight);
        }
        double factor = Math.min((double) areaWidth / frameWidth, (double) areaHeight / frameHeight);
        int width = (int) Math.round(frameWidth * factor);
        int height = (int) Math.round(frameHeight * factor);
        return new LayoutFrame((areaWidth - width) / 2, (areaHeight - height) / 2, width, height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
