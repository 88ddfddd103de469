// Stand-in for the host client's server connection as seen by a module.
package base.module;

public interface Server {
    String getNick();

    ClientConfig getClientConfig();

    ProtocolTranscoder getProtocolTranscoder();

    void put(Protocol protocol);
}
