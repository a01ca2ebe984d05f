// Stand-in for the chat client's protocol message (the client is not part of this project).
package base.module;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A protocol: a type name and named fields. A missing string or nested protocol is null, a
 * missing number 0, a missing boolean false and a missing array empty.
 */
public class Protocol {
    private final String type;
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public Protocol(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean isType(String name) {
        return type.equals(name);
    }

    public boolean contains(String name) {
        return fields.containsKey(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        return number(name).intValue();
    }

    public byte getByte(String name) {
        return number(name).byteValue();
    }

    public short getShort(String name) {
        return number(name).shortValue();
    }

    /** A constant is sent as its ordinal. */
    public byte getConstAsOrdinal(String name) {
        return getByte(name);
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean byDefault) {
        Object value = fields.get(name);
        return value instanceof Boolean ? (Boolean) value : byDefault;
    }

    public Protocol get(String name) {
        Object value = fields.get(name);
        return value instanceof Protocol ? (Protocol) value : null;
    }

    public Vector getArray(String name) {
        Object value = fields.get(name);
        return value instanceof Vector ? (Vector) value : new Vector();
    }

    /** Reads a colour protocol: its RED, GREEN and BLUE fields. */
    public Color getColor() {
        return new Color(getInt("RED"), getInt("GREEN"), getInt("BLUE"));
    }

    public void setInt(String name, int value) {
        fields.put(name, value);
    }

    public void setByte(String name, byte value) {
        fields.put(name, value);
    }

    public void addToArray(String name, Object value) {
        Object array = fields.get(name);
        if (!(array instanceof Vector)) {
            array = new Vector<Object>();
            fields.put(name, array);
        }
        ((Vector<Object>) array).add(value);
    }

    void set(String name, Object value) {
        fields.put(name, value);
    }

    Map<String, Object> fields() {
        return fields;
    }

    private Number number(String name) {
        Object value = fields.get(name);
        return value instanceof Number ? (Number) value : 0;
    }
}
