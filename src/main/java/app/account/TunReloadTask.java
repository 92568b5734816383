/*
 * Runs one tunnel-service step for TunService, picked by action. Action 0 stops the VPN, 1 reloads
 * the core with the current node and mode, and any other value shuts down and ends the start
 * request given by token. For 0 and 1 the token is a generation number, and the step is skipped
 * once the service is destroyed or the generation has moved on, so a step queued before a newer
 * start does nothing.
 */
package app.account;

import android.util.Log;

import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.OverrideOptions;

public final class TunReloadTask implements Runnable {
    public final int action;
    public final int token;
    public final TunService service;

    public TunReloadTask(TunService tunService, int token, int action) {
        this.action = action;
        this.service = tunService;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                if (!service.destroyed && token == service.generation.get()) {
                    service.shutdownVpn();
                    service.stopSelf();
                    return;
                }
                return;
            case 1:
                if (!service.destroyed && token == service.generation.get()) {
                    CommandServer commandServer = service.commandServer;
                    // With no command server, the reload is skipped without any status change.
                    if (commandServer != null) {
                        try {
                            String selection = TunService.mode;
                            commandServer.startOrReloadService(service.buildConfig(TunService.nodeIndex, selection), new OverrideOptions());
                            // Checked again after the reload call returns, since the service may
                            // have been destroyed or restarted while it ran; a stale reload shuts
                            // the VPN down instead of reporting ready.
                            if (service.destroyed || token != service.generation.get()) {
                                service.shutdownVpn();
                                return;
                            }
                            String status = "本地代理就绪 · ".concat(TunService.getModeLabel());
                            TunService.running = true;
                            TunService.status = status;
                            LanShare.updateSelection(service.lanSharePort, service.lanShareAddresses);
                            service.refreshNotification();
                            service.startTelemetry();
                            VpnDiagnostics.appendLog(service, "client: service reloaded by core");
                            return;
                        } catch (Exception e) {
                            Log.e("MI1980Poc", "reload failed", e);
                            VpnDiagnostics.appendLog(service, "client: core reload failed: " + e);
                            // The failure status is set both before and after shutdownVpn, so whatever
                            // shutdownVpn writes is overwritten and the error stays visible.
                            String str = "重载失败: " + e.getMessage();
                            TunService.running = false;
                            TunService.status = str;
                            service.shutdownVpn();
                            TunService.running = false;
                            TunService.status = str;
                            service.stopSelf();
                            return;
                        }
                    }
                }
                return;
            default:
                service.shutdownVpn();
                // stopSelfResult stops the service only if token is its most recent start id, so a
                // newer start request keeps it alive.
                service.stopSelfResult(token);
                return;
        }
    }
}
