/*
 * Button that switches between two icons each time it is clicked, keeping its parent's state-based
 * background artwork. It starts inactive, and a click listener registered in the constructor flips
 * the state. setActive lets callers set the state directly, and either path installs the matching
 * icon.
 */
package videochat.ui;

import base.GroupChat;
import base.KImage;

import videochat.VideoChatResources;

public class VideoToggleButton extends VideoControlButtonWithBackground
{
    private boolean isActive = false;
    private KImage inactiveImage;
    private KImage activeImage;

    public static VideoToggleButton createDefaultToggleButton(String active,
                                                              String inactive,
                                                              GroupChat chat)
    {
        return new VideoToggleButton(active, inactive,
                VideoChatResources.VIDEOBUTTON_IDLE_BACKGROUND,
                VideoChatResources.VIDEOBUTTON_HOVER_BACKGROUND,
                VideoChatResources.VIDEOBUTTON_PRESSED_BACKGROUND,
                chat);
    }

    public VideoToggleButton(String active,
                             String inactive,
                             String buttonIdleBackgroundPath,
                             String buttonHoverBackgroundPath,
                             String buttonClickBackgroundPath,
                             GroupChat chat)
    {
        // The inactive icon path goes to the parent so the first icon shown matches isActive
        // starting as false.
        super(inactive, buttonIdleBackgroundPath,
                buttonHoverBackgroundPath,
                buttonClickBackgroundPath,
                chat);

        activeImage = chat.getImage(active, true, this);
        inactiveImage = chat.getImage(inactive, true, this);

        // Each click inverts the current state through setActive, which also swaps the icon.
        addOnClickListener(() -> setActive(!isActive));
    }

    /**
     * The icon is replaced even when the new state equals the old one.
     */
    public void setActive(boolean active)
    {
        isActive = active;

        activeStateChanged();
    }

    private final void activeStateChanged()
    {
        KImage currentImage = isActive ? activeImage: inactiveImage;

        setButtonImage(currentImage);
    }
}
