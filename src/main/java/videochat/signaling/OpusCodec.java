package videochat.signaling;

import fm.icelink.webrtc.AudioCodec;

/**
 * Audio codec registered for "opus"; the media layer carries no audio, so it adds nothing.
 */
public class OpusCodec extends AudioCodec {
}
