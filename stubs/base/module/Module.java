// Stand-in for the host client's module interface: the life cycle the host drives.
package base.module;

import java.util.Hashtable;

public interface Module {
    boolean init(String moduleID, Server server, Channel channel, Protocol initProtocol, Hashtable propertyObserver);

    String getModuleID();

    boolean ignoreForReuseWindowCount();

    void kill();

    boolean makesLayoutChanges();
}
