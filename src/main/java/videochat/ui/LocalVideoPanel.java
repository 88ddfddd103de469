/*
 * Draws the local preview, swaps its overlay controls according to stream state and forwards user
 * actions to the registered observers. uiStates maps each state to its components. onStateChanged
 * removes the previous state's components and adds the current ones: buttons go to the control
 * bar, and other components go onto the panel and are tracked for removal. A global key dispatcher
 * turns Ctrl presses into push-to-talk callbacks, so dispose has to unregister it.
 */
package videochat.ui;

import base.GroupChat;

import fm.icelink.webrtc.LayoutFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import unnamed.hx;

import videochat.VideoChatResources;

/**
 * Panel that controls the local video stream.
 * Controls local stream State:
 * <p>
 * STREAM_DISABLED: start button with hint text, image darkened
 * STREAM_STARTING: loading indication
 * STREAM_RUNNING: stop button, shown on hover
 */
public class LocalVideoPanel extends VideoControl implements LocalStreamWidget {
    public static final int BUTTON_MARGIN = 2;
    /**
     * Observers are notified in the order they were added, and an observer added twice receives
     * every event twice.
     */
    private final LinkedList<LocalVideoControlObserver> controllerObservers = new LinkedList<>();
    private final JLabel startVideoLabel;
    private final VideoControlButton startStreamButton;
    private final VideoControlButtonWithBackground stopStreamButton;
    private LocalWidgetState state = LocalWidgetState.STREAM_DISABLED;
    /**
     * Non-button components shown for the current state, removed before the next state is applied.
     */
    private Set<JComponent> componentsToRemoveOnStateChange = new HashSet<>();
    private Map<LocalWidgetState, List<JComponent>> uiStates = new HashMap<>();
    private final KeyEventDispatcher pushToTalkDispatcher;

    public LocalVideoPanel(GroupChat controlledGroupChat) {
        super(controlledGroupChat);
        setOpaque(false);

        //Push-to-talk on the Ctrl key
        pushToTalkDispatcher = new FocusManager() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_CONTROL) {
                    return false;
                }
                switch (e.getID()) {
                    case KeyEvent.KEY_PRESSED:
                        controllerObservers.forEach(LocalVideoControlObserver::onPushToTalkPressed);
                        return true;
                    case KeyEvent.KEY_RELEASED:
                        controllerObservers.forEach(LocalVideoControlObserver::onPushToTalkReleased);
                        return true;
                    default:
                        return false;
                }
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(pushToTalkDispatcher);

        startStreamButton = new VideoControlButton(VideoChatResources.VIDEOBUTTON_STARTCAM, controlledGroupChat);
        stopStreamButton = VideoControlButtonWithBackground.createDefaultButton(VideoChatResources.VIDEOBUTTON_STOP, controlledGroupChat);

        startVideoLabel = new JLabel(hx.a("videochat.ui.startvideo"), SwingConstants.CENTER);
        startVideoLabel.setForeground(Color.white);
        startVideoLabel.setFont(new Font(startVideoLabel.getFont().getName(), Font.PLAIN, 16));

        // The disabled state shows the start button and the hint label together.
        uiStates.put(LocalWidgetState.STREAM_STARTING, Collections.singletonList(getLoadingIndicator()));
        uiStates.put(LocalWidgetState.STREAM_RUNNING, Collections.singletonList(stopStreamButton));
        uiStates.put(LocalWidgetState.STREAM_DISABLED, Arrays.asList(startStreamButton, startVideoLabel));

        startStreamButton.addOnClickListener(() -> {
            controllerObservers.forEach(LocalVideoControlObserver::onStartStream);
        });
        stopStreamButton.addOnClickListener(() -> {
            controllerObservers.forEach(LocalVideoControlObserver::onStopStream);
        });
        // Shows the initial STREAM_DISABLED controls once every component exists.
        onStateChanged();
    }

    @Override
    public void setState(LocalStreamWidget.LocalWidgetState newState) {
        state = newState;
        onStateChanged();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The background image is drawn only while there is no video frame and the image can be
        // rendered.
        if (getVideoFrame() == null && backgroundImage != null && backgroundImage.isRenderable()) {
            updateLayoutIfRequired(backgroundImage.getImage());
            paintImageFit(g, backgroundImage.getImage());
        }
    }

    @Override
    public void paintImageFit(Graphics g, Image image) {
        LayoutFrame frame = getImageLayoutFrame();
        drawImage(g, image, frame);
        // While the stream is disabled, the image is darkened with black at 30% opacity.
        if (state.equals(LocalWidgetState.STREAM_DISABLED)) {
            g.setColor(new Color(0.0f, 0f, 0.0f, 0.3f)); //Translucent black overlay
            g.fillRect(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        }
    }

    @Override
    public void addControlObserver(LocalVideoControlObserver observer) {
        controllerObservers.add(observer);
    }

    @Override
    public void dispose() {
        // Without this call the global dispatcher stays registered and keeps forwarding Ctrl
        // events to the observers.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(pushToTalkDispatcher);
    }

    @Override
    public void onStateChanged() {
        //Clear previous state removable elements
        componentsToRemoveOnStateChange.forEach(this::remove);
        componentsToRemoveOnStateChange.clear();
        // The control bar is also emptied, so the previous state's buttons are gone before the new
        // ones are added.
        clearControlBar();

        //Controls of a running stream are only shown on hover
        if (hover || !state.equals(LocalWidgetState.STREAM_RUNNING)) {
            // A state missing from uiStates shows nothing. VideoControlButton instances go to the
            // control bar, and everything else is added to the panel and remembered for removal.
            uiStates.getOrDefault(state, Collections.emptyList()).forEach(component -> {
                if (component instanceof VideoControlButton) {
                    addControlBarElement((VideoControlButton) component);
                } else {
                    add(component);
                    componentsToRemoveOnStateChange.add(component);
                }
            });
        }
        // When the pointer is not hovering, the parent's default cursor is restored.
        if (!hover && getParent() != null) {
            getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        invalidate();
        repaint();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        LayoutFrame imageLayoutFrame = getImageLayoutFrame();

        // The start button is centred in the image frame. The stop button is centred horizontally
        // with its bottom BUTTON_MARGIN pixels above the frame's bottom. Example: a 320x240 frame
        // at 0,0 with a 64x64 start image and a 40x40 stop image gives start at 128,88 and stop at
        // 140,198.
        int startButtonWidth = startStreamButton.getButtonImage().getWidth(null);
        int startButtonHeight = startStreamButton.getButtonImage().getHeight(null);

        startStreamButton.setBounds(imageLayoutFrame.getX() + (imageLayoutFrame.getWidth() / 2 - startButtonWidth / 2),
            imageLayoutFrame.getY() + (imageLayoutFrame.getHeight() / 2 - startButtonHeight / 2),
            startButtonWidth, startButtonHeight);

        int stopButtonWidth = stopStreamButton.getImageWidth();
        int stopButtonHeight = stopStreamButton.getImageHeight();

        stopStreamButton.setBounds(imageLayoutFrame.getX() + (imageLayoutFrame.getWidth() / 2 - stopButtonWidth / 2),
            imageLayoutFrame.getY() + imageLayoutFrame.getHeight() - stopButtonHeight - BUTTON_MARGIN,
            stopButtonWidth, stopButtonHeight);

        // The label spans the panel width and is 30 pixels tall, running from 15 above to 15 below
        // the start button's top edge. It therefore depends on the start button bounds set above.
        startVideoLabel.setBounds(0, startStreamButton.getY() - 15, getWidth(), 30);
    }
}
