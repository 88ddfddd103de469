/*
 * Paints a clickable icon and tracks hover and press state from mouse events. The constructor
 * loads the icon through the chat and registers the mouse handler. Each change of state or image
 * repaints. Click listeners run on the Swing event thread, and only for a press that is released
 * inside the bounds.
 */
package videochat.ui;

import base.GroupChat;
import base.KImage;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Button drawn as its icon at natural size. Its state follows the mouse, and a release inside it
 * after a press runs the click listeners.
 */
public class VideoControlButton extends JComponent
{
    public enum State
    {
        IDLE, HOVER, CLICK
    }

    /**
     * Copy-on-write, so a listener may be added while the listeners are being run.
     */
    private final List<Runnable> clickListeners = new CopyOnWriteArrayList<>();
    private KImage buttonImage;
    private State state = State.IDLE;

    public VideoControlButton(String iconPath, GroupChat chat)
    {
        buttonImage = chat.getImage(iconPath, true, this);

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                setState(State.HOVER);
                // The hand cursor is shown on the panel's parent, where the panels set it back
                // when hover ends.
                if (getParent() != null && getParent().getParent() != null)
                    getParent().getParent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                setState(State.IDLE);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                setState(State.CLICK);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                // A press dragged out and released elsewhere is no click. Leaving after a press
                // sets IDLE, so a release after coming back inside does not count either.
                boolean clicked = state == State.CLICK && contains(e.getPoint());
                setState(contains(e.getPoint()) ? State.HOVER : State.IDLE);
                // Listeners run after the state has been reset, so a listener that reads getState
                // sees HOVER or IDLE.
                if (clicked)
                    clickListeners.forEach(Runnable::run);
            }
        });
    }

    private void setState(State newState)
    {
        state = newState;
        repaint();
    }

    public State getState()
    {
        return state;
    }

    public void addOnClickListener(Runnable listener)
    {
        clickListeners.add(listener);
    }

    public KImage getButtonImage()
    {
        return buttonImage;
    }

    public void setButtonImage(KImage buttonImage)
    {
        this.buttonImage = buttonImage;
        repaint();
    }

    /**
     * The size comes from the image, so the icon is drawn at its natural size whatever the
     * component's bounds are.
     */
    public int getImageWidth()
    {
        return buttonImage.getWidth(null);
    }

    public int getImageHeight()
    {
        return buttonImage.getHeight(null);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // Nothing is drawn until the image can be rendered; it is then drawn from the top-left
        // corner.
        if (buttonImage.isRenderable())
            g.drawImage(buttonImage.getImage(), 0, 0, getImageWidth(), getImageHeight(), null);
    }
}
