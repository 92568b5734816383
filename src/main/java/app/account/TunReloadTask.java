package app.account;

import android.util.Log;

import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.OverrideOptions;

public final class TunReloadTask implements Runnable {
    public final int action;
    public final int token;
    public final TunService service;

    /**
     * Argument order is service, token, action; the fields are assigned out of that order.
     */
    public TunReloadTask(TunService tunService, int token, int action) {
        this.action = action;
        this.service = tunService;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                TunService tunService = this.service;
                int i = this.token;
                // The token must equal the current generation. A task queued before a newer start
                // or reload does nothing.
                if (!tunService.destroyed && i == tunService.generation.get()) {
                    tunService.shutdownVpn();
                    tunService.stopSelf();
                    return;
                }
                return;
            case 1:
                TunService tunService2 = this.service;
                int i2 = this.token;
                if (!tunService2.destroyed && i2 == tunService2.generation.get()) {
                    CommandServer commandServer = tunService2.commandServer;
                    if (commandServer != null) {
                        try {
                            String selection = TunService.mode;
                            // startOrReloadService can take a while, so the generation and
                            // destroyed flag are checked again afterwards. If either changed, only
                            // the tunnel is stopped.
                            commandServer.startOrReloadService(tunService2.buildConfig(TunService.nodeIndex, selection), new OverrideOptions());
                            if (tunService2.destroyed || i2 != tunService2.generation.get()) {
                                tunService2.shutdownVpn();
                                return;
                            }
                            String status = "本地代理就绪 · ".concat(TunService.getModeLabel());
                            TunService.running = true;
                            TunService.status = status;
                            LanShare.updateSelection(tunService2.lanSharePort, tunService2.lanShareAddresses);
                            tunService2.refreshNotification();
                            tunService2.startTelemetry();
                            VpnDiagnostics.appendLog(tunService2, "client: service reloaded by core");
                            return;
                        } catch (Exception e) {
                            Log.e("MI1980Poc", "reload failed", e);
                            VpnDiagnostics.appendLog(tunService2, "client: core reload failed: " + e);
                            // The failure status is set both before and after shutdownVpn, so whatever
                            // shutdownVpn writes is overwritten and the error stays visible.
                            String str = "重载失败: " + e.getMessage();
                            TunService.running = false;
                            TunService.status = str;
                            tunService2.shutdownVpn();
                            TunService.running = false;
                            TunService.status = str;
                            tunService2.stopSelf();
                            return;
                        }
                    }
                }
                return;
            // Here the token is a start id. stopSelfResult stops the service only if no later
            // start request has arrived.
            default:
                TunService tunService3 = this.service;
                int i3 = this.token;
                tunService3.shutdownVpn();
                tunService3.stopSelfResult(i3);
                return;
        }
    }
}
