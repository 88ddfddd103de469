/*
 * Control-bar button that paints one of three background images beneath the icon drawn by its
 * parent class, chosen from the button's current state. The idle, hover and pressed images are
 * loaded from the chat at construction. createDefaultButton supplies the standard background
 * resources, so callers pass only the icon path.
 */
package videochat.ui;

import base.GroupChat;
import base.KImage;

import java.awt.Graphics;
import java.awt.Image;

import videochat.VideoChatResources;

public class VideoControlButtonWithBackground extends VideoControlButton
{
    private final KImage buttonIdleBackground;
    private final KImage buttonHoverBackground;
    private final KImage buttonClickBackground;

    public static VideoControlButtonWithBackground createDefaultButton(String iconPath, GroupChat chat)
    {
        return new VideoControlButtonWithBackground(iconPath,
                VideoChatResources.VIDEOBUTTON_IDLE_BACKGROUND,
                VideoChatResources.VIDEOBUTTON_HOVER_BACKGROUND,
                VideoChatResources.VIDEOBUTTON_PRESSED_BACKGROUND,
                chat);
    }

    public VideoControlButtonWithBackground(String iconPath,
                                            String buttonIdleBackgroundPath,
                                            String buttonHoverBackgroundPath,
                                            String buttonClickBackgroundPath,
                                            GroupChat chat)
    {
        super(iconPath, chat);

        this.buttonIdleBackground = chat.getImage(buttonIdleBackgroundPath, true, this);
        this.buttonHoverBackground = chat.getImage(buttonHoverBackgroundPath, true, this);
        this.buttonClickBackground = chat.getImage(buttonClickBackgroundPath, true, this);
    }

    /**
     * The background is drawn before super.paintComponent so the icon lands on top; while the
     * chosen image is not yet renderable, only the icon is painted.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        KImage buttonBackground = determineCurrentBackgroundImage();

        if (buttonBackground.isRenderable())
        {
            drawImage(g, buttonBackground.getImage());
        }

        super.paintComponent(g);
    }

    /**
     * CLICK and HOVER each map to their own image; any other state falls back to the idle
     * background.
     */
    private final KImage determineCurrentBackgroundImage()
    {
        KImage result;

        switch (getState())
        {
            case CLICK:
                result = buttonClickBackground;
                break;
            case HOVER:
                result = buttonHoverBackground;
                break;
            default:
                result = buttonIdleBackground;
                break;
        }

        return result;
    }

    /**
     * Draws the image at its natural size from the top-left corner without scaling it to the
     * button bounds, and with no image observer.
     */
    private final void drawImage(Graphics g, Image image)
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        g.drawImage(image, 0, 0, width, height, null);
    }
}
