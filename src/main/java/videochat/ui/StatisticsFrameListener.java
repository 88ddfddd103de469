/*
 * Counts the frames handed to it and, every two seconds on a Swing timer, turns that count into a
 * frames-per-second rate read through getCurrentInFrameRate.
 */
package videochat.ui;

import java.awt.Image;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

public class StatisticsFrameListener implements VideoFrameListener {

    private long inFpsMeasureStart = System.currentTimeMillis();
    /**
     * getAndSet lets the timer take and zero the count in one step, so no increment falls between
     * the read and the reset.
     */
    private final AtomicInteger inFrameCount = new AtomicInteger(0);

    private Timer statsUpdateTimer;

    private float lastInFps = 0;

    public void start() {
        if (statsUpdateTimer != null) {
            return;
        }

        statsUpdateTimer = new Timer(2000, e -> {
            int inFrames = inFrameCount.getAndSet(0);

            if ((System.currentTimeMillis() - inFpsMeasureStart) / 1000f > 0) {
                // Rate over the actual elapsed time: 50 frames in 2.0 s gives 25 fps. The check
                // above skips the division when no time has passed.
                lastInFps = inFrames / ((System.currentTimeMillis() - inFpsMeasureStart) / 1000f);
            }

            inFpsMeasureStart = System.currentTimeMillis();
        });
        statsUpdateTimer.start();
    }

    public void stop() {
        if (statsUpdateTimer != null) {
            statsUpdateTimer.stop();
            // Cleared, so a later start() starts a new timer.
            statsUpdateTimer = null;
        }
    }

    @Override
    public void onNewFrameSet(Image image) {
        inFrameCount.incrementAndGet();
    }

    public float getCurrentInFrameRate() {
        return lastInFps;
    }
}
