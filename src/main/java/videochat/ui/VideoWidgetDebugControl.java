package videochat.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Debug overlay of a video panel: the incoming frame rate and the time the last frame took to
 * paint.
 */
public class VideoWidgetDebugControl extends JComponent
{
    private final StatisticsFrameListener statistics;
    private volatile long lastPaintMillis;

    public VideoWidgetDebugControl(StatisticsFrameListener statistics)
    {
        this.statistics = statistics;
    }

    public void onVideoFramePainted(long millis)
    {
        lastPaintMillis = millis;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        g.setColor(Color.green);
        g.drawString(String.format("%.1f fps, paint %d ms", statistics.getCurrentInFrameRate(), lastPaintMillis), 5, 15);
    }
}
