package app.messaging;

import app.channel.ChannelResult;
import app.panel.PanelClient;
import app.plugin.MessageCodecs;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON method codec. A call is {"method": name, "args": arguments}, and arguments arrive as
 * JSON values (a JSONObject for a map). An envelope is [result], or [code, message, details].
 */
public final class JsonMethods implements MethodCodec {
    public static final JsonMethods INSTANCE = new JsonMethods();

    @Override
    public ByteBuffer encodeMethodCall(PanelClient call) {
        try {
            return MessageCodecs.JSON.encode(
                    new JSONObject().put("method", call.primary).put("args", JSONObject.wrap(call.secondary)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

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

    @Override
    public void decodeEnvelope(ByteBuffer envelope, ChannelResult result) {
        if (envelope == null) {
            result.notImplemented();
            return;
        }
        Object json = MessageCodecs.JSON.decode(envelope);
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.length() == 1) {
                result.success(array.isNull(0) ? null : array.opt(0));
                return;
            }
            if (array.length() == 3 && array.opt(0) instanceof String) {
                result.error(array.optString(0), array.isNull(1) ? null : array.optString(1),
                        array.isNull(2) ? null : array.opt(2));
                return;
            }
        }
        throw new IllegalArgumentException("Invalid envelope: " + json);
    }
}
