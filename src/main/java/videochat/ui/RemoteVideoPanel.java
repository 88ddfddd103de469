/*
 * Swing panel that shows one remote participant's video and swaps its overlay controls according
 * to a VideoPanelState. Setting a state through setState or setVideoBlockState calls
 * onStateChanged, which rebuilds the control bar and overlay children from the uiStates table. The
 * first frame received while STREAM_STARTING moves the panel to STREAM_RUNNING. paintComponent
 * chooses what to draw from the same state: a half-size blocked image, the push-to-talk border
 * over live video, or the fitted profile background. Button clicks are forwarded with the user id
 * to every registered VideoControllerObserver.
 */
package videochat.ui;

import base.GroupChat;
import base.KImage;

import fm.icelink.webrtc.LayoutFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import videochat.VideoChatResources;

public class RemoteVideoPanel extends VideoControl implements RemoteStreamWidget {

    /**
     * Fraction of the layout frame's width and height that the blocked-stream image occupies;
     * paintStreamBlockImage centres it in the space left over.
     */
    private static final float BLOCK_IMAGE_SCALE = 0.5f;

    /**
     * Receivers of the mute, block and unblock clicks; each one gets the panel's user id, in
     * registration order.
     */
    private final LinkedList<VideoControllerObserver> controllerObservers = new LinkedList<>();

    private final JLabel titleLabel;
    private final VideoControlButton unblockStreamButton;
    private final VideoControlButton showProfileButton;
    private final VideoToggleButton muteButton;
    private final VideoToggleButton blockStreamButton;
    private final KImage streamBlockedImage;

    /**
     * Overlay children of the current state that were added directly to the panel rather than to
     * the control bar, so onStateChanged can take them off before applying the next state.
     */
    private final Set<JComponent> componentsToRemoveOnStateChange = new HashSet<>();
    /**
     * Holds only the title label, which onStateChanged adds or removes according to hover.
     */
    private final List<JComponent> hoverElements = new ArrayList<>();
    private boolean showPushToTalkIndicator = false;
    private VideoPanelState state = VideoPanelState.STREAM_DISABLED;

    /**
     * Components to show for each state. STREAM_DISABLED has no entry, so nothing is shown for it.
     * VideoControlButtons go to the control bar, and anything else is added as a child.
     */
    private Map<VideoPanelState, List<JComponent>> uiStates = new HashMap<>();

    public RemoteVideoPanel(String title, Long userId, GroupChat app) {
        super(app);

        setOpaque(false);

        // Re-validates and repaints on size or position changes so the overlay and the fitted
        // image follow the panel.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                RemoteVideoPanel.this.validate();
                RemoteVideoPanel.this.repaint();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                RemoteVideoPanel.this.validate();
                RemoteVideoPanel.this.repaint();
            }
        });
        // The first frame after a start or unblock marks the stream as running, which replaces the
        // loading indicator with the running controls.
        this.addFrameListener(image -> {
            if (this.state == VideoPanelState.STREAM_STARTING) {
                this.setState(VideoPanelState.STREAM_RUNNING);
            }
        });

        unblockStreamButton = VideoControlButtonWithBackground.createDefaultButton(VideoChatResources.VIDEOBUTTON_PLAY, app);
        showProfileButton = VideoControlButtonWithBackground.createDefaultButton(VideoChatResources.VIDEOBUTTON_PERSON, app);
        muteButton = VideoToggleButton.createDefaultToggleButton(VideoChatResources.VIDEOBUTTON_NOSOUND, VideoChatResources.VIDEOBUTTON_SOUND, app);
        blockStreamButton = VideoToggleButton.createDefaultToggleButton(VideoChatResources.VIDEOBUTTON_BLOCK, VideoChatResources.VIDEOBUTTON_BLOCK, app);

        uiStates.put(VideoPanelState.STREAM_STARTING, Collections.singletonList(getLoadingIndicator()));
        uiStates.put(VideoPanelState.STREAM_RUNNING, Arrays.asList(muteButton, showProfileButton, blockStreamButton));
        uiStates.put(VideoPanelState.STREAM_BLOCKED, Arrays.asList(showProfileButton, unblockStreamButton));

        streamBlockedImage = app.getImage(VideoChatResources.VIDEO_BLOCKED, true, this);

        titleLabel = new JLabel(title, JLabel.CENTER);
        titleLabel.setBounds(0, 0, 100, 30);
        titleLabel.setBackground(new Color(0, 0, 0, 0.75f));
        titleLabel.setForeground(Color.white);
        titleLabel.setOpaque(true);
        hoverElements.add(titleLabel);

        // Sends a /whois command with the panel title as its argument.
        showProfileButton.addOnClickListener(() -> app.sendWithAppletCommands("/whois " + title, null));
        muteButton.addOnClickListener(() -> controllerObservers.forEach(c -> c.onAudioMuteToggle(userId)));
        blockStreamButton.addOnClickListener(() -> controllerObservers.forEach(c -> c.onBlockStream(userId)));
        unblockStreamButton.addOnClickListener(() -> controllerObservers.forEach(c -> c.onUnblockStream(userId)));

        // Applies the initial STREAM_DISABLED state, which adds no controls and leaves the title
        // hidden.
        onStateChanged();
    }

    @Override
    public void setPushToTalkIndicatorVisibility(boolean visible) {
        // Only stores the flag; the border changes on the next paint of a panel that has a video
        // frame.
        this.showPushToTalkIndicator = visible;
    }

    @Override
    public void setAudioMuteState(boolean muted) {
        muteButton.setActive(muted);
    }

    @Override
    public void setVideoBlockState(boolean blocked) {
        if (blocked) {
            this.state = VideoPanelState.STREAM_BLOCKED;
        } else {
            // Unblocking does not go straight to running: STREAM_STARTING shows the loading
            // indicator until the frame listener sees a frame.
            this.state = VideoPanelState.STREAM_STARTING;
        }
        onStateChanged();
    }

    @Override
    public void addControllerObserver(VideoControllerObserver observer) {
        controllerObservers.add(observer);
    }

    @Override
    public void setState(VideoPanelState state) {
        this.state = state;
        onStateChanged();
    }

    @Override
    public void updateLayoutFrame() {
        // While blocked, the layout frame is fitted to the blocked image instead of the video;
        // until that image is renderable the normal layout is used.
        if (state == VideoPanelState.STREAM_BLOCKED && streamBlockedImage.isRenderable()) {
            setImageLayoutFrame(createLayoutFrame(streamBlockedImage.getImage()));
        } else {
            super.updateLayoutFrame();
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (state == VideoPanelState.STREAM_BLOCKED) {
            if (streamBlockedImage.isRenderable()) {
                paintStreamBlockImage(g);
            }
        } else {
            // With a live frame only the border is drawn here. Otherwise the profile picture is
            // fitted, or, with no picture, the layout frame spans the whole panel.
            if (getVideoFrame() != null) {
                paintPushToTalkIndicator(g);
            } else if (backgroundImage != null && backgroundImage.isRenderable()) {
                updateLayoutIfRequired(backgroundImage.getImage());
                paintImageFit(g, backgroundImage.getImage());
            } else {
                setImageLayoutFrame(new LayoutFrame(0, 0, getWidth(), getHeight()));
            }
        }
    }

    private final void paintStreamBlockImage(Graphics g) {
        Image image = streamBlockedImage.getImage();
        updateLayoutIfRequired(image);
        LayoutFrame parentLayoutFrame = getImageLayoutFrame();
        // Example: a frame at (10,20) sized 400x300 gives a 200x150 image at (110,95), centred
        // inside the original frame.
        int h = Math.round(parentLayoutFrame.getWidth() * BLOCK_IMAGE_SCALE);
        int v = Math.round(parentLayoutFrame.getHeight() * BLOCK_IMAGE_SCALE);
        int offsetH = parentLayoutFrame.getWidth() - h;
        int offsetV = parentLayoutFrame.getHeight() - v;
        int x = parentLayoutFrame.getX() + offsetH / 2;
        int y = parentLayoutFrame.getY() + offsetV / 2;
        setImageLayoutFrame(new LayoutFrame(x, y, h, v));
        paintImageFit(g, image);
    }

    private final void paintPushToTalkIndicator(Graphics g) {
        if (showPushToTalkIndicator) {
            // A 2-pixel red outline marks push-to-talk; the empty border removes it again.
            setBorder(new LineBorder(Color.red,2));
        } else {
            setBorder(BorderFactory.createEmptyBorder());
        }

        this.paintBorder(g);
    }

    @Override
    public void onStateChanged() {
        // Removes the previous state's overlay children first; otherwise the loading indicator
        // would remain after the stream starts.
        componentsToRemoveOnStateChange.forEach(this::remove);
        componentsToRemoveOnStateChange.clear();

        clearControlBar();

        // Running controls appear only while hovering; every other state with an entry always
        // shows its components.
        if (hover || !state.equals(VideoPanelState.STREAM_RUNNING)) {
            uiStates.getOrDefault(state, Collections.emptyList())
                    .forEach(component -> {
                        if (component instanceof VideoControlButton) {
                            this.addControlBarElement((VideoControlButton) component);
                        } else {
                            componentsToRemoveOnStateChange.add(component);
                            add(component);
                        }
                    });
        }

        if (hover) {
            hoverElements.forEach(this::add);
        } else {
            hoverElements.forEach(this::remove);
        }

        if (!hover && getParent() != null) {
            getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        this.invalidate();
        this.doLayout();
        this.repaint();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        // Stretches the title into a 30-pixel band across the full width at the top, after the
        // superclass has laid out its children.
        titleLabel.setBounds(0, 0, getWidth(), 30);
    }
}
