package app.account;

import io.mi1980.poc.TunService;

public final class TunServiceTask implements Runnable {
    public final int action;
    public final TunService service;

    public TunServiceTask(TunService tunService, int action) {
        this.action = action;
        this.service = tunService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // Runs on service destruction. running and status are captured before shutdownVpn
            // so they can be restored afterwards.
            case 0: {
                TunService tunService = this.service;
                VpnDiagnostics.appendLog(tunService, "client: service destroyed");
                String status = TunService.status;
                boolean running = TunService.running;
                tunService.shutdownVpn();
                // Keep the previous status when the service was not running.
                if (!running) {
                    TunService.running = false;
                    TunService.status = status;
                }
                return;
            }
            // Permission revocation stops the tunnel and then the service itself.
            default: {
                TunService tunService = this.service;
                VpnDiagnostics.appendLog(tunService, "client: vpn permission revoked");
                tunService.shutdownVpn();
                tunService.stopSelf();
                return;
            }
        }
    }
}
