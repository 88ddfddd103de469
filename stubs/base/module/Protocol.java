// Stand-in for the host client's protocol message: a type and named values (string, long,
// boolean, float, list of protocols). It is also an event token.
package base.module;

import base.event.IEventToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Protocol implements IEventToken {
    private final String type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Protocol(String type) {
        this.type = type;
    }

    public boolean isType(String type) {
        return this.type.equals(type);
    }

    public synchronized String getString(String name) {
        return (String) values.get(name);
    }

    public synchronized Long getLong(String name) {
        Number n = (Number) values.get(name);
        return n == null ? null : n.longValue();
    }

    public synchronized Boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    public synchronized Float getFloat(String name) {
        Number n = (Number) values.get(name);
        return n == null ? null : n.floatValue();
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Protocol> getArray(String name) {
        List<Protocol> list = (List<Protocol>) values.get(name);
        return list == null ? null : new ArrayList<>(list);
    }

    public synchronized void setString(String name, String value) {
        values.put(name, value);
    }

    public synchronized void setLong(String name, Long value) {
        values.put(name, value);
    }

    public synchronized void setBoolean(String name, Boolean value) {
        values.put(name, value);
    }

    public synchronized void setFloat(String name, Float value) {
        values.put(name, value);
    }

    public synchronized void setArray(String name, List<Protocol> value) {
        values.put(name, new ArrayList<>(value));
    }

    @Override
    public synchronized String toString() {
        return type + values;
    }
}
