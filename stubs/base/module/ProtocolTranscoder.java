// Stand-in for the chat client's protocol transcoder (the client is not part of this project).
// Its wire form here is one JSON object a line, read and written with Gson.
package base.module;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Vector;

/**
 * Makes protocols and turns them into text and back. The "type" member is the protocol type; every
 * other member is a field. A nested object is a nested protocol named after its member (or its
 * own "type"); an array is a Vector. Whole numbers are Integer, those of SI_CATEGORY Short.
 */
public class ProtocolTranscoder {
    private static final Gson GSON = new Gson();

    public Protocol newProtocol(String type) {
        return new Protocol(type);
    }

    public Protocol read(String line) {
        return toProtocol("", JsonParser.parseString(line).getAsJsonObject());
    }

    public String write(Protocol protocol) {
        return GSON.toJson(toJson(protocol));
    }

    private Protocol toProtocol(String name, JsonObject object) {
        Protocol protocol = new Protocol(object.has("type") ? object.get("type").getAsString() : name);
        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            if (!member.getKey().equals("type") && !member.getValue().isJsonNull()) {
                protocol.set(member.getKey(), toValue(member.getKey(), member.getValue()));
            }
        }
        return protocol;
    }

    private Object toValue(String name, JsonElement element) {
        if (element.isJsonObject()) {
            return toProtocol(name, element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            Vector<Object> vector = new Vector<Object>();
            for (JsonElement e : element.getAsJsonArray()) {
                vector.add(toValue(name, e));
            }
            return vector;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            if (number != Math.rint(number)) {
                return number;
            }
            return name.equals("SI_CATEGORY") ? (Object) primitive.getAsShort() : (Object) primitive.getAsInt();
        }
        return primitive.getAsString();
    }

    private JsonElement toJson(Object value) {
        if (value instanceof Protocol) {
            Protocol protocol = (Protocol) value;
            JsonObject object = new JsonObject();
            object.addProperty("type", protocol.getType());
            for (Map.Entry<String, Object> field : protocol.fields().entrySet()) {
                object.add(field.getKey(), toJson(field.getValue()));
            }
            return object;
        }
        if (value instanceof Vector) {
            JsonArray array = new JsonArray();
            for (Object element : (Vector<?>) value) {
                array.add(toJson(element));
            }
            return array;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
