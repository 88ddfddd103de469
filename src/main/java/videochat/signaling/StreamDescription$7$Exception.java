package videochat.signaling;
