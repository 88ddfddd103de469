// Stand-in for IceLink's UserMedia: obtains local media. With video it starts the camera stand-in,
// which shows the image file named by the system property "camera" (scaled to 320x240), or a moving
// test pattern when the property is not set. The callbacks run on the calling thread.
package fm.icelink.webrtc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class UserMedia {
    public static void getMedia(GetMediaArgs args) {
        LocalMediaStream stream;
        try {
            BufferedImage image = null;
            String file = System.getProperty("camera");
            if (args.video && file != null && !file.isEmpty()) {
                image = ImageIO.read(new File(file));
                if (image == null) {
                    throw new IOException("Not a readable image: " + file);
                }
            }
            VideoRenderProvider provider = args.createVideoRenderProvider == null ? null
                    : args.createVideoRenderProvider.invoke(new CreateVideoRenderProviderArgs());
            stream = new LocalMediaStream(provider, args.video, image);
        } catch (Exception e) {
            if (args.onFailure != null) {
                args.onFailure.invoke(new GetMediaFailureArgs(e));
            }
            stream = null;
        }
        if (stream != null && args.onSuccess != null) {
            args.onSuccess.invoke(new GetMediaSuccessArgs(stream));
        }
        if (args.onComplete != null) {
            args.onComplete.invoke(new GetMediaCompleteArgs());
        }
    }
}
