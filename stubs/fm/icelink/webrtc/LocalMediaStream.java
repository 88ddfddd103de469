// Stand-in for IceLink's LocalMediaStream: the own media. With video, a camera thread makes about
// 10 BGR frames of 320x240 a second, from the given image or a moving test pattern, and hands each
// to the render provider (own preview) and to the links sending this stream.
package fm.icelink.webrtc;

import fm.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class LocalMediaStream extends MediaStream {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final Color[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA,
        Color.RED, Color.BLUE, Color.BLACK};

    private final VideoRenderProvider provider;
    private final boolean video;
    private final List<Consumer<VideoBuffer>> frameListeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    LocalMediaStream(VideoRenderProvider provider, boolean video, BufferedImage image) {
        this.provider = provider;
        this.video = video;
        if (video) {
            running = true;
            Thread camera = new Thread(() -> runCamera(image == null ? null : toBgr(image)), "camera");
            camera.setDaemon(true);
            camera.start();
        }
    }

    public VideoRenderProvider getVideoRenderProvider() {
        return provider;
    }

    /** Ends the camera. */
    public void stop() {
        running = false;
    }

    boolean hasVideo() {
        return video;
    }

    void addFrameListener(Consumer<VideoBuffer> listener) {
        frameListeners.add(listener);
    }

    void removeFrameListener(Consumer<VideoBuffer> listener) {
        frameListeners.remove(listener);
    }

    private void runCamera(byte[] still) {
        for (int n = 0; running; n++) {
            byte[] data = still != null ? still : pattern(n);
            VideoBuffer frame = new VideoBuffer(WIDTH, HEIGHT,
                    new VideoPlane[] {new VideoPlane(data, 0, WIDTH * 3, data.length)}, VideoFormat.BGR);
            if (provider != null) {
                deliver(provider::render, frame);
            }
            for (Consumer<VideoBuffer> listener : frameListeners) {
                deliver(listener, frame);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void deliver(Consumer<VideoBuffer> target, VideoBuffer frame) {
        try {
            target.accept(frame);
        } catch (RuntimeException e) {
            Log.error("Camera frame not delivered", e);
        }
    }

    private static byte[] toBgr(BufferedImage image) {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
        g.dispose();
        return ((DataBufferByte) frame.getRaster().getDataBuffer()).getData();
    }

    /** Colour bars with a grey square moving across them. */
    private static byte[] pattern(int n) {
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * WIDTH / BARS.length, 0, WIDTH / BARS.length, HEIGHT);
        }
        g.setColor(Color.GRAY);
        g.fillRect(n * 4 % (WIDTH - 40), HEIGHT / 2 - 20 + (int) (40 * Math.sin(n / 5.0)), 40, 40);
        g.dispose();
        return ((DataBufferByte) frame.getRaster().getDataBuffer()).getData();
    }
}
