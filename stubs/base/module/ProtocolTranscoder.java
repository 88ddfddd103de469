// Stand-in for the host client's protocol transcoder: makes new protocol messages.
package base.module;

public class ProtocolTranscoder {
    public Protocol newProtocol(String type) {
        return new Protocol(type);
    }
}
