/*
 * Builds and tracks the video panels of a chat and hands each one to a TightPackingVideoManager,
 * which lays them out in the given container. Remote panels are keyed by user id. After each add
 * or remove, the local preview stays in the grid only while fewer than 9 remote panels exist.
 * Remote additions pass whatever localStreamControl currently holds, so until
 * initLocalStreamWidget has run they place no local block.
 */
package videochat.ui;

import base.GroupChat;
import base.PhotoSize;
import base.util.Gender;

import java.awt.Container;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class VideoChatContainer {

    private TightPackingVideoManager secondaryLayoutManager;

    public Map<Long, RemoteStreamWidget> getStreamWidgets() {
        // Returns a new LinkedHashMap in insertion order, typed to the widget interface; the merge
        // function never fires because the source keys are already unique.
        return streamWidgets.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (oldValue, newValue) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", oldValue));
                },
                LinkedHashMap::new));
    }

    /**
     * Insertion-ordered, matching the order in which the layout manager places the remote panels.
     */
    private final Map<Long, RemoteVideoPanel> streamWidgets = new LinkedHashMap<>();
    private final Container videoContainer;
    private final GroupChat app;
    private LocalVideoPanel localStreamControl;

    public VideoChatContainer(Container videoContainer, GroupChat app) {
        this.videoContainer = videoContainer;
        this.app = app;

        secondaryLayoutManager = new TightPackingVideoManager(videoContainer);
    }

    public LocalStreamWidget initLocalStreamWidget() {
        localStreamControl = new LocalVideoPanel(app);

        // The local panel's background is the profile picture for the user's own nick.
        setProfilePicture(app.getNick(), localStreamControl);

        secondaryLayoutManager.setLocalStreamComponent(localStreamControl);

        return localStreamControl;
    }

    public RemoteStreamWidget addRemoteVideoWidget(String name, Long userId) {
        try {
            RemoteVideoPanel videoControl = new RemoteVideoPanel(name, userId, app);

            setProfilePicture(name, videoControl);

            streamWidgets.put(userId, videoControl);
            secondaryLayoutManager.add(userId, videoControl);

            // From 9 remote panels on, the local panel is taken out of the grid. Below that it is
            // put back, which also restores it after removals lower the count.
            if (secondaryLayoutManager.getRemoteStreamCount() >= 9) {
                secondaryLayoutManager.setLocalStreamComponent(null);
            } else {
                secondaryLayoutManager.setLocalStreamComponent(localStreamControl);
            }

            videoContainer.revalidate();
            videoContainer.repaint();

            return videoControl;
        } catch (Exception e) {
            // Any failure while building or placing the panel is rethrown unchecked, with the
            // original exception as its cause.
            throw new RuntimeException("Cannot create remote video widget", e);
        }
    }

    private final void setProfilePicture(String whoisTarget, VideoControl videoControl) {
        // A null name falls back to the no-picture image for an unknown gender.
        if (whoisTarget == null) {
            videoControl.setBackgroundImage(app.getImage(
                    app.getProfilePictureNoPicUrl(Gender.UNKNOWN, PhotoSize.LARGE, null),
                    true,
                    videoControl
            ));
        } else {
            videoControl.setBackgroundImage(app.getImage(
                    app.getProfilePictureUrl(whoisTarget, PhotoSize.LARGE, null),
                    true,
                    videoControl
            ));
        }
    }

    public void removeRemoteVideoWidget(Long userId) {
        try {
            secondaryLayoutManager.remove(userId);
            streamWidgets.remove(userId);

            if (secondaryLayoutManager.getRemoteStreamCount() >= 9) {
                secondaryLayoutManager.setLocalStreamComponent(null);
            } else {
                secondaryLayoutManager.setLocalStreamComponent(localStreamControl);
            }
            videoContainer.repaint();
        } catch (Exception e) {
            throw new RuntimeException("Failed to remove remote video widget");
        }
    }

    public LocalStreamWidget getLocalStreamControl() {
        return localStreamControl;
    }

}
