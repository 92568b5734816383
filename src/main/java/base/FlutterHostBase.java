package base;

import android.app.Activity;
import android.os.Bundle;

import app.account.ProbeResultBridge;
import app.channel.ChannelDispatcher;
import app.engine.EngineMessenger;
import app.transport.Channel;

/**
 * Starts the Flutter host: on create it makes the engine's messenger and registers the app's
 * channels on it, both with the standard codec. APP_CHANNEL carries the Dart UI's calls to
 * ChannelDispatcher kind 4; TURNSTILE_CHANNEL shows and hides the captcha overlay.
 */
public class FlutterHostBase extends Activity {
    public static final String APP_CHANNEL = "t0/app";
    public static final String TURNSTILE_CHANNEL = "t0/turnstile";
    public EngineMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new EngineMessenger();
        new Channel(messenger, APP_CHANNEL).setMethodCallHandler(new ChannelDispatcher(4, this));
        new Channel(messenger, TURNSTILE_CHANNEL).setMethodCallHandler(new ProbeResultBridge(this, messenger));
    }
}
