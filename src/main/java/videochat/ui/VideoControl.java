/*
 * Abstract Swing component that shows the latest decoded video frame scaled to fit inside its
 * bounds on a black background, with a centred loading indicator and a row of buttons along the
 * bottom edge. Frames arrive through onFrameDecoded, are stored under imageLock and passed to each
 * registered frame listener. Painting reads the stored frame, runs doLayout again when the fitted
 * rectangle no longer matches the stored one, and draws the image into that rectangle. doLayout
 * derives the rectangle from the video frame, else the background image, else the whole component,
 * and places the loading indicator and control bar relative to it. Mouse handlers track hover
 * state, report changes through the abstract onStateChanged, and forward events to child
 * components.
 */
package videochat.ui;

import base.GroupChat;
import base.KImage;

import fm.icelink.webrtc.LayoutFrame;
import fm.icelink.webrtc.LayoutScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import videochat.VideoChatResources;

public abstract class VideoControl extends JComponent implements VideoStreamObserver
{
    private static final int BUTTON_MARGIN = 2;
    /**
     * True while the pointer lies inside the component; the mouse handlers call onStateChanged
     * only when this value flips.
     */
    public boolean hover = false;
    public KImage backgroundImage;
    private final KImage loadingIndicatorImage;
    private final JLabel loadingIndicator;
    private boolean showStatistics = false;
    /**
     * Listeners given every decoded frame; the synchronized wrapper makes add and forEach hold the
     * set's lock, and the HashSet drops a listener added twice and keeps no order.
     */
    private final Set<VideoFrameListener> frameListener = Collections.synchronizedSet(new HashSet<>());
    /**
     * Most recent decoded frame, null until the first one arrives.
     */
    private Image videoFrame;
    /**
     * Rectangle inside this component where the current image is drawn; null until
     * updateLayoutFrame first runs.
     */
    private LayoutFrame imageLayoutFrame;
    private boolean debugUiEnabled = false;
    private VideoWidgetDebugControl debugUi;
    private final StatisticsFrameListener statisticsFrameListener = new StatisticsFrameListener();
    private final Object imageLock = new Object();
    /**
     * Insertion order is the left-to-right order of the buttons in the control bar; adding the
     * same button again changes nothing.
     */
    private final Set<VideoControlButton> controlBarComponents = new LinkedHashSet<>();

    public VideoControl(final GroupChat chat)
    {
        loadingIndicatorImage = chat.getImage(VideoChatResources.VIDEO_LOADING_INDICATOR,
                true, this);

        // Validating and repainting on resize or move makes the fitted frame and the control bar
        // follow the new bounds.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                try
                {
                    validate();
                    repaint();
                }
                catch (VideoControlException vce)
                {

                }
            }

            @Override
            public void componentMoved(ComponentEvent e)
            {
                try
                {
                    validate();
                    repaint();
                }
                catch (VideoControlException vce)
                {

                }
            }
        });

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                boolean previousHover = hover;

                hover = isMouseWithinComponent(e);

                if (hover != previousHover) onStateChanged();

                forwardEvent(e);
            }

            // Re-dispatches the event to each child whose area holds the point, giving contains
            // the event position minus this component's origin and the child's origin. Example:
            // event at (50,40), this component at (10,10) and a child at (20,5) tests the child
            // with (20,25). The debug overlay is excluded because doLayout sizes it to the whole
            // component, so it would contain every point.
            private final void forwardEvent(MouseEvent e)
            {
                for (Component c : getComponents())
                {
                    if (c != VideoControl.this)
                    {
                        if (!(c instanceof VideoWidgetDebugControl) &&
                                c.contains(e.getX() - getX() - c.getX(), e.getY() - getY() - c.getY()))
                        {
                            // The same event object is re-sourced, so after the loop its source is
                            // the last child that received it.
                            e.setSource(c);
                            c.dispatchEvent(e);
                        }
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                boolean previousHover = hover;

                hover = isMouseWithinComponent(e);

                if (hover != previousHover) onStateChanged();

                forwardEvent(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                try {
                    forwardEvent(e);
                } catch (VideoControlException vce) {}
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                try
                {
                    forwardEvent(e);
                }
                catch (VideoControlException vce)
                {

                }
            }
        });

        addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                boolean previousHover = hover;

                hover = isMouseWithinComponent(e);

                if (hover != previousHover) onStateChanged();

                for (Component c : getComponents())
                {
                    if ((c != null) && (c != VideoControl.this))
                    {
                        // Unlike forwardEvent, every child gets a new MOUSE_MOVED event whether or
                        // not it contains the point, the debug overlay included, with the position
                        // offset by this component's origin.
                        MouseEvent e2 = new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, e.getX() - getX(), e.getY() - getY(), 0, false);
                        c.dispatchEvent(e2);
                    }
                }
            }
        });

        // Only when statistics or the debug UI are enabled does the statistics listener start and
        // receive every decoded frame.
        if (showStatistics || debugUiEnabled)
        {
            statisticsFrameListener.start();
            addFrameListener(statisticsFrameListener);
        }

        if (debugUiEnabled)
            setupDebugUi();

        this.loadingIndicator = new JLabel();
    }

    public void addFrameListener(VideoFrameListener vfl)
    {
        frameListener.add(vfl);
    }

    public void setBackgroundImage(KImage backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * contains works in this component's coordinates, which is what the event point uses when this
     * component is the event source.
     */
    public boolean isMouseWithinComponent(MouseEvent e)
    {
        return contains(e.getPoint());
    }

    /**
     * The debug overlay reads its figures from the shared statistics listener and is added as a
     * child, so doLayout stretches it over the whole component.
     */
    private void setupDebugUi()
    {
        debugUi = new VideoWidgetDebugControl(getStatisticsFrameListener());
        add(debugUi);
    }

    /**
     * Stores the frame under imageLock, then notifies listeners after the lock is released, so a
     * listener never runs while holding imageLock. No repaint is issued here.
     */
    @Override
    public void onFrameDecoded(Image currentVideoFrame)
    {
        synchronized (imageLock)
        {
            videoFrame = currentVideoFrame;
        }

        frameListener.forEach(fl -> fl.onNewFrameSet(currentVideoFrame));
    }

    /**
     * Draws into the stored layout frame without recomputing it; paintVideoFrame calls
     * updateLayoutIfRequired first so that frame matches the current image.
     */
    public void paintImageFit(Graphics g, Image img)
    {
        LayoutFrame targetLayoutFrame = getImageLayoutFrame();

        drawImage(g, img, targetLayoutFrame);
    }

    /**
     * Runs the full doLayout only when the fitted rectangle for this frame differs from the stored
     * one, for example after a resize or a change in frame resolution.
     */
    public void updateLayoutIfRequired(Image currentVideoFrame)
    {
        LayoutFrame targetLayoutFrame = createLayoutFrame(currentVideoFrame);

        if (!LayoutFrameExtensions.equals(targetLayoutFrame, getImageLayoutFrame()))
        {
            doLayout();
        }
    }

    public abstract void onStateChanged();

    /**
     * Fits the frame inside the component with its aspect ratio kept. Example: a 640x360 frame in
     * a 400x300 component gives a 400x225 rectangle. If the image size is not known yet,
     * Image.getWidth(null) and getHeight(null) return -1.
     */
    public LayoutFrame createLayoutFrame(Image currentVideoFrame)
    {
        int compWidth = getWidth();
        int compHeight = getHeight();
        int frameWidth = currentVideoFrame.getWidth(null);
        int frameHeight = currentVideoFrame.getHeight(null);

        LayoutFrame targetFrame = LayoutFrame.getScaledFrame(LayoutScale.Contain, compWidth, compHeight,
                frameWidth, frameHeight);

        return targetFrame;
    }

    public void drawImage(Graphics g, Image currentVideoFrame, LayoutFrame targetFrame)
    {
        // Passing this component as the image observer lets AWT repaint it as more image data
        // becomes available.
        g.drawImage(currentVideoFrame, targetFrame.getX(), targetFrame.getY(),
                targetFrame.getWidth(), targetFrame.getHeight(), this);
    }

    public void setImageLayoutFrame(LayoutFrame layoutFrame)
    {
        this.imageLayoutFrame = layoutFrame;
    }

    public LayoutFrame getImageLayoutFrame()
    {
        return this.imageLayoutFrame;
    }

    /**
     * The rectangle comes from the first available source: the video frame, then a renderable
     * background image, then the whole component area.
     */
    public void updateLayoutFrame()
    {
        synchronized (imageLock)
        {
            if (videoFrame != null)
            {
                imageLayoutFrame = createLayoutFrame(videoFrame);
            }
            else if ((backgroundImage != null) && backgroundImage.isRenderable())
            {
                imageLayoutFrame = createLayoutFrame(backgroundImage.getImage());
            }
            else
            {
                imageLayoutFrame = new LayoutFrame(0, 0, getWidth(), getHeight());
            }
        }
    }

    public StatisticsFrameListener getStatisticsFrameListener()
    {
        return statisticsFrameListener;
    }

    /**
     * The black fill shows as bars wherever the fitted frame does not cover the component.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The icon is set the first time the loading image is renderable, because it may still be
        // loading when the constructor runs.
        if ((loadingIndicator.getIcon() == null) && loadingIndicatorImage.isRenderable())
            loadingIndicator.setIcon(new ImageIcon(loadingIndicatorImage.getImage()));

        if (videoFrame != null)
        {
            paintVideoFrame(g);
        }
    }

    /**
     * Reads the frame once under the lock so layout and drawing use the same image, and reports
     * the elapsed paint time in milliseconds to the debug overlay.
     */
    private final void paintVideoFrame(Graphics g)
    {
        long start = System.currentTimeMillis();

        Image currentVideoFrame = getVideoFrame();

        updateLayoutIfRequired(currentVideoFrame);

        paintImageFit(g, currentVideoFrame);

        long end = System.currentTimeMillis();

        ifDebugUiEnabled((debugUi) -> debugUi.onVideoFramePainted(end - start));
    }

    @Override
    public void doLayout()
    {
        // This must come first, because the loading indicator is centred on the layout frame it
        // computes.
        updateLayoutFrame();

        ifDebugUiEnabled(dui -> dui.setBounds(0, 0, getWidth(), getHeight()));
        ifDebugUiEnabled(dui -> dui.doLayout());

        LayoutFrame lf = getImageLayoutFrame();
        int loadingImageWidth = loadingIndicatorImage.getWidth(null);
        int loadingImageHeight = loadingIndicatorImage.getHeight(null);
        // Centres the indicator on the layout frame. Example: frame (0,37,400,225) and a 32x32
        // image give x = 0+200-16 = 184 and y = 37+112-16 = 133.
        loadingIndicator.setBounds(lf.getX() + (lf.getWidth() / 2) - (loadingImageWidth / 2),
                lf.getY() + (lf.getHeight() / 2) - (loadingImageHeight / 2),
                loadingImageWidth, loadingImageHeight);

        layoutControlBar();
    }

    /**
     * Centres the buttons horizontally and places them edge to edge with no gaps. Example: a 400
     * px wide control with three 32 px buttons gives total 96, start 152, and offsets 152, 184 and
     * 216.
     */
    private final void layoutControlBar()
    {
        double totalControlBarWidth = controlBarComponents
                .stream()
                .mapToInt(VideoControlButton::getImageWidth)
                .sum();

        double currentOffset = determineStartXForControlBar(totalControlBarWidth);

        for (VideoControlButton button : controlBarComponents)
        {
            layoutControl(button, getHeight(), currentOffset);

            currentOffset = currentOffset + button.getImageWidth();
        }
    }

    private final void layoutControl(VideoControlButton button, int height, double currentOffset)
    {
        // Bottom-aligns each button BUTTON_MARGIN pixels above the lower edge, so buttons of
        // different heights share a baseline.
        int y = height - button.getImageHeight() - BUTTON_MARGIN;

        button.setBounds((int) Math.round(currentOffset), Math.round(y), button.getImageWidth(), button.getImageHeight());
    }

    private final double determineStartXForControlBar(double totalControlBarWidth)
    {
        return (getWidth() - totalControlBarWidth) / 2;
    }

    public Image getVideoFrame()
    {
        synchronized (imageLock)
        {
            return videoFrame;
        }
    }

    /**
     * When the debug UI is enabled the constructor has already created debugUi, so the action
     * never receives a null overlay.
     */
    public void ifDebugUiEnabled(Consumer<VideoWidgetDebugControl> action)
    {
        if (debugUiEnabled)
            action.accept(debugUi);
    }

    public JLabel getLoadingIndicator()
    {
        return loadingIndicator;
    }

    /**
     * The button becomes both a Swing child and a control-bar entry; its position is set on the
     * next doLayout.
     */
    public void addControlBarElement(VideoControlButton button)
    {
        controlBarComponents.add(button);

        add(button);
    }

    /**
     * Removes each button as a child before emptying the set; no layout or repaint is triggered
     * here.
     */
    public void clearControlBar()
    {
        controlBarComponents.forEach(component -> remove(component));
        controlBarComponents.clear();
    }
}
