package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.channel.ChannelResult;
import app.panel.PanelClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The JSON method codec of the platform, text input and localization channels. */
public class JsonMethodsTest {
    private static final JsonMethods CODEC = JsonMethods.INSTANCE;

    private static List<Object> decode(ByteBuffer envelope) {
        List<Object> answer = new ArrayList<>();
        CODEC.decodeEnvelope(envelope, new ChannelResult(0, null, null) {
            @Override
            public void success(Object result) {
                answer.addAll(Arrays.asList("success", result));
            }

            @Override
            public void error(String code, String message, Object details) {
                answer.addAll(Arrays.asList("error", code, message, details));
            }

            @Override
            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        return answer;
    }

    private static ByteBuffer text(String json) {
        return ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void callsAndEnvelopes() {
        PanelClient call = CODEC.decodeMethodCall(CODEC.encodeMethodCall(new PanelClient(Map.of("text", "节点"), "m")));
        assertEquals("m 节点", call.primary + " " + ((JSONObject) call.secondary).optString("text"));
        assertNull(CODEC.decodeMethodCall(text("{\"method\":\"m\",\"args\":null}")).secondary);
        assertEquals(Arrays.asList("success", null), decode(CODEC.encodeSuccessEnvelope(null)));
        assertEquals(Arrays.asList("error", "E", null, null), decode(CODEC.encodeErrorEnvelope("E", null, null)));
        assertEquals(Arrays.asList("notImplemented"), decode(null));
        for (String bad : new String[]{"{\"args\":{}}", "[1,2]"}) {
            try {
                if (bad.startsWith("{")) CODEC.decodeMethodCall(text(bad)); else decode(text(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
