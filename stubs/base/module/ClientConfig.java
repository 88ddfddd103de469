// Stand-in for the host client's configuration values (e.g. the user's UID).
package base.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientConfig {
    private final Map<String, Long> longs = new ConcurrentHashMap<>();

    public long getLongConfig(String name, long defaultValue) {
        return longs.getOrDefault(name, defaultValue);
    }

    public void setLongConfig(String name, long value) {
        longs.put(name, value);
    }
}
