package videochat.view;

import fm.icelink.Link;

/**
 * Switches off IceLink's link inactivity timer, so a link that is silent for a while (a muted or
 * blocked stream) is not torn down.
 */
public final class IceLinkDisconnectTimerRemover {

    private IceLinkDisconnectTimerRemover() {
    }

    public static void install() {
        Link.setInactivityTimerEnabled(false);
    }
}
