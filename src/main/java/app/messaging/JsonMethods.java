package app.messaging;

import app.panel.PanelClient;
import app.plugin.MessageCodecs;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON method codec. A call is {"method": name, "args": arguments}, and arguments arrive as
 * JSON values (a JSONObject for a map). An envelope is [result], or [code, message, details].
 */
public final class JsonMethods implements MethodCodec {
    public static final JsonMethods INSTANCE = new JsonMethods();

    @Override
    public PanelClient decodeMethodCall(ByteBuffer message) {
        Object json = MessageCodecs.JSON.decode(message);
        if (json instanceof JSONObject && ((JSONObject) json).opt("method") instanceof String) {
            JSONObject call = (JSONObject) json;
            return new PanelClient(call.isNull("args") ? null : call.opt("args"), call.optString("method"));
        }
        throw new IllegalArgumentException("Invalid method call: " + json);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return MessageCodecs.JSON.encode(new JSONArray().put(JSONObject.wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return MessageCodecs.JSON.encode(
                new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)));
    }
}
