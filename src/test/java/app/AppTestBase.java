package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.channel.ChannelResult;
import app.engine.EngineMessenger;
import app.messaging.StandardMethods;
import app.panel.PanelClient;

import io.mi1980.poc.TunService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import panelserver.PanelServer;
import start.AppStart;
import start.ShadowVpnServiceBuilder;

/**
 * Base of the app's tests: the host's stand-ins (keystore, tun device), the panel server stand-in
 * started once, and the API root pointed at it. The server outlives each test: change the demo
 * user's password or state only on a user the test registered itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public abstract class AppTestBase {
    protected static PanelServer server;
    protected Context context;
    protected ServiceController<TunService> service;

    @Before
    public void setUpApp() throws Exception {
        // The sandbox keeps the app's statics between tests but drops what the core thread still
        // had queued, with its task count: each test starts with the service idle, as a new
        // process would.
        shadowOf(TunService.coreHandler.getLooper()).idle();
        TunService.pendingTasks.set(0);
        if (server == null) server = PanelServer.start(0);
        context = RuntimeEnvironment.getApplication();
        AppStart.prepareHost(context, server.apiRoot());
    }

    /** Hands a started intent to the tunnel service, as Android would, and runs its core thread. */
    protected void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(TunService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(TunService.coreHandler.getLooper()).idle();
    }

    /** Runs the main looper, and the tunnel service for the intents sent to it, until the answer comes. */
    protected List<Object> await(LinkedBlockingQueue<List<Object>> answers) throws Exception {
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf((Application) context).getNextStartedService()) != null) deliver(started);
            List<Object> answer = answers.poll();
            if (answer != null) return answer;
            Thread.sleep(5);
        }
        throw new AssertionError("no answer");
    }

    /** Sends a call on a host channel as Dart would; the queue gets its decoded answer: kind, then values. */
    protected static LinkedBlockingQueue<List<Object>> fromDart(EngineMessenger messenger, String channel, String method,
            Object arguments) {
        LinkedBlockingQueue<List<Object>> answers = new LinkedBlockingQueue<>();
        messenger.fromDart(channel, StandardMethods.INSTANCE.encodeMethodCall(new PanelClient(arguments, method)),
                envelope -> StandardMethods.INSTANCE.decodeEnvelope(envelope, new ChannelResult(0, null, null) {
                    @Override
                    public void success(Object result) {
                        answers.add(Arrays.asList("success", result));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answers.add(Arrays.asList("error", code, message));
                    }

                    @Override
                    public void notImplemented() {
                        answers.add(Arrays.asList("notImplemented"));
                    }
                }));
        return answers;
    }
}
