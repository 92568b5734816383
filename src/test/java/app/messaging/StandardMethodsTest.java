package app.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.panel.PanelClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandardMethodsTest {
    @Test
    public void callKeepsTheValuesTheHostReads() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("versionCode", 7);
        arguments.put("size", 5_000_000_000L);
        arguments.put("icon", new byte[] {1, 2, (byte) 0xff});
        arguments.put("path", null);
        // 300 bytes of UTF-8 need the two-byte size form.
        arguments.put("title", "节点".repeat(50));
        arguments.put("activate", true);
        arguments.put("keys", Arrays.asList("hk", 2, false));
        arguments.put("delay", 1.5);
        arguments.put("nested", new HashMap<>(Map.of("empty", new ArrayList<>())));

        PanelClient call = StandardMethods.INSTANCE.decodeMethodCall(
                StandardMethods.INSTANCE.encodeMethodCall(new PanelClient(arguments, "installPublicUpdate")));

        assertEquals("installPublicUpdate", call.primary);
        Map<?, ?> decoded = (Map<?, ?>) call.secondary;
        assertEquals(7, decoded.get("versionCode"));
        assertEquals(5_000_000_000L, decoded.get("size"));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, (byte[]) decoded.get("icon"));
        assertNull(decoded.get("path"));
        assertEquals(true, decoded.containsKey("path"));
        assertEquals("节点".repeat(50), decoded.get("title"));
        assertEquals(Boolean.TRUE, decoded.get("activate"));
        assertEquals(List.of("hk", 2, false), decoded.get("keys"));
        assertEquals(1.5, decoded.get("delay"));
        assertEquals(Map.of("empty", List.of()), decoded.get("nested"));
    }
}
