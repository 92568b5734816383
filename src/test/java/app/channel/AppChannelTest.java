package app.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.AppTestBase;
import app.engine.EngineMessenger;

import base.OrderAction;

import io.mi1980.poc.FlutterHostActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The Dart side's calls, sent through the engine's messenger on the host's channels. */
public class AppChannelTest extends AppTestBase {
    private EngineMessenger messenger;

    @Before
    public void startHost() {
        messenger = Robolectric.buildActivity(FlutterHostActivity.class).setup().get().messenger;
    }

    /** Sends a call encoded as Dart would and returns its decoded answer: kind, then values. */
    private List<Object> call(String channel, String method, Object arguments) throws InterruptedException {
        LinkedBlockingQueue<List<Object>> answers = fromDart(messenger, channel, method, arguments);
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Object> answer = answers.poll();
            if (answer != null) {
                return answer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + method);
    }

    @Test
    public void callsReachTheDispatcherAndTheirAnswersComeBack() throws Exception {
        List<Object> settings = call(OrderAction.APP_CHANNEL, "getSettings", null);
        assertEquals("success", settings.get(0));
        assertEquals(false, new JSONObject((String) settings.get(1)).getBoolean("autoReconnect"));

        assertEquals(Arrays.asList("error", "notice", "公告编号无效"),
                call(OrderAction.APP_CHANNEL, "markPanelNoticeRead", Map.of("id", " ")));
        assertEquals(Arrays.asList("notImplemented"), call(OrderAction.APP_CHANNEL, "noSuchMethod", null));
    }
}
