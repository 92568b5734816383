/*
 * Runs one start or reload request for the tunnel service: it refreshes the app proxy settings,
 * then reloads the existing core in place or creates a command server and starts the core with a
 * freshly built config. The generation is compared before work and after each core start, so a
 * task overtaken by a newer request shuts the VPN down instead of publishing status. Every failure
 * path shuts the VPN down, clears TunService.running, sets a status message and stops the service
 * for this startId. Creating a server bumps RequestCooldown.count, which LatencyTracker compares
 * on construction.
 */
package app.account;

import android.util.Log;

import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import app.panel.ApiClient;

public final class ServiceStartTask implements Runnable {

    private static final int NOTIFICATION_ID = 1980;
    private static final String ACTION_RELOAD = "io.mi1980.poc.action.RELOAD";
    private static final String TAG = "MI1980Poc";

    public final TunService service;
    public final int generation;
    public final String mode;
    public final int nodeId;
    public final String action;
    public final int startId;

    public ServiceStartTask(TunService service, int generation, String mode, int nodeId, String action, int startId) {
        this.service = service;
        this.generation = generation;
        this.mode = mode;
        this.nodeId = nodeId;
        this.action = action;
        this.startId = startId;
    }

    @Override
    public final void run() {
        boolean refreshedVpnSettings;
        String status;
        TunService service = this.service;
        int generation = this.generation;
        String mode = this.mode;
        int nodeId = this.nodeId;
        String action = this.action;
        int startId = this.startId;

        // A destroyed service or a newer generation means this request is stale, so nothing is
        // started.
        if (service.destroyed || generation != service.generation.get()) return;
        service.startForeground(NOTIFICATION_ID, service.buildNotification());
        TunService.mode = mode;
        TunService.nodeIndex = nodeId;
        try {
            service.appConfig = new ApiClient(service, 6).loadAppProxyForDisplay();
            // A validation failure is caught below and handled like any other start failure.
            service.appConfig.validateInclude();
            if (service.commandServer != null) {
                // a running core is restarted only when the refreshed settings differ from the active ones
                if (TunService.activeAppConfig != null) {
                    // True when mode and target list both match the active settings, in which case
                    // the running core is kept.
                    refreshedVpnSettings = service.appConfig.mode.equals(TunService.activeAppConfig.mode) && service.appConfig.getTargetList().equals(TunService.activeAppConfig.getTargetList());
                } else {
                    refreshedVpnSettings = false;
                }
                if (!refreshedVpnSettings) {
                    service.shutdownVpn();
                    service.startForeground(NOTIFICATION_ID, service.buildNotification());
                }
            }
        } catch (Exception refreshException) {
            service.shutdownVpn();
            status = "启动失败: " + refreshException.getMessage();
            TunService.running = false;
            TunService.status = status;
            service.stopSelfResult(startId);
            return;
        }
        // The reload path is taken only when a server still exists after the check above;
        // otherwise the code falls through to create one.
        if (ACTION_RELOAD.equals(action) && service.commandServer != null) {
            try {
                service.commandServer.startOrReloadService(service.buildConfig(nodeId, mode), new OverrideOptions());
                // The generation is checked again because the reload can take time and a newer
                // request may have arrived meanwhile.
                if (service.destroyed || generation != service.generation.get()) {
                    service.shutdownVpn();
                    return;
                }
                status = "本地代理就绪 · ".concat(TunService.getModeLabel());
                TunService.running = true;
                TunService.status = status;
                // LAN-share selection is updated before telemetry starts, matching the order used
                // in the start path.
                LanShare.updateSelection(service.lanSharePort, service.lanShareAddresses);
                service.refreshNotification();
                service.startTelemetry();
                Log.i(TAG, "core service reloaded, mode=" + mode);
                VpnDiagnostics.appendLog(service, "client: core reloaded mode=" + mode + " node=" + nodeId);
                return;
            } catch (Exception reloadException) {
                Log.e(TAG, "reload service failed", reloadException);
                VpnDiagnostics.appendLog(service, "client: reload failed: " + reloadException);
                service.shutdownVpn();
                status = "切换失败: " + reloadException.getMessage();
                TunService.running = false;
                TunService.status = status;
                service.stopSelfResult(startId);
                return;
            }
        }
        // A new server is built only when none exists, after Libbox setup, and it is counted
        // before start so trackers made afterwards see the new session.
        if (service.commandServer == null) {
            try {
                Libbox.setup(service.createSetupOptions());
                service.commandServer = new CommandServer(service, service);
                synchronized (RequestCooldown.class) {
                    ++RequestCooldown.count;
                }
                service.commandServer.start();
                VpnDiagnostics.appendLog(service, "client: command server started");
            } catch (Exception setupException) {
                Log.e(TAG, "init command server failed", setupException);
                VpnDiagnostics.appendLog(service, "client: init command server failed: " + setupException);
                service.shutdownVpn();
                status = "初始化失败: " + setupException.getMessage();
                TunService.running = false;
                TunService.status = status;
                service.stopSelfResult(startId);
                return;
            }
        }
        try {
            // The same stale check follows the start, so a superseded task tears the core down
            // rather than reporting it ready.
            service.commandServer.startOrReloadService(service.buildConfig(nodeId, mode), new OverrideOptions());
            if (service.destroyed || generation != service.generation.get()) {
                service.shutdownVpn();
                return;
            }
            status = "本地代理就绪 · ".concat(TunService.getModeLabel());
            TunService.running = true;
            TunService.status = status;
            LanShare.updateSelection(service.lanSharePort, service.lanShareAddresses);
            service.refreshNotification();
            service.startTelemetry();
            Log.i(TAG, "core service started");
            VpnDiagnostics.appendLog(service, "client: core service started mode=" + mode + " node=" + nodeId);
        } catch (Exception startException) {
            Log.e(TAG, "start service failed", startException);
            VpnDiagnostics.appendLog(service, "client: start service failed: " + startException);
            service.shutdownVpn();
            status = "启动失败: " + startException.getMessage();
            TunService.running = false;
            TunService.status = status;
            service.stopSelfResult(startId);
        }
    }
}
