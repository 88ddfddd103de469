// Stand-in for the host client's image holder: a loaded picture, or none (never renderable,
// sizes -1) when the picture is missing or unreadable.
package base;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class KImage {
    private final Image image;

    public KImage(Image image) {
        this.image = image;
    }

    public boolean isRenderable() {
        return image != null;
    }

    public Image getImage() {
        return image;
    }

    public int getWidth(ImageObserver observer) {
        return image == null ? -1 : image.getWidth(observer);
    }

    public int getHeight(ImageObserver observer) {
        return image == null ? -1 : image.getHeight(observer);
    }
}
