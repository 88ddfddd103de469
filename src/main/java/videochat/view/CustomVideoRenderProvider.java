package videochat.view;

import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoPlane;
import fm.icelink.webrtc.VideoRenderProvider;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import videochat.ui.VideoStreamObserver;

/**
 * Turns each rendered BGR frame into an image and hands it to the stream's observers (the panels).
 */
public class CustomVideoRenderProvider extends VideoRenderProvider {

    private final List<VideoStreamObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * A null observer (a stream without a panel) is not added.
     */
    public void addStreamObserver(VideoStreamObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    @Override
    public void render(VideoBuffer frame) {
        if (observers.isEmpty()) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        VideoPlane plane = frame.getPlanes()[0];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Rows are copied one by one, since the plane's stride may be wider than a row.
        for (int row = 0; row < height; row++) {
            System.arraycopy(plane.getData(), plane.getIndex() + row * plane.getStride(), pixels, row * width * 3, width * 3);
        }
        observers.forEach(observer -> observer.onFrameDecoded(image));
    }
}
