/*
 * Forwards default-network changes to a libbox interface listener. Availability and capability
 * changes make TunService recompute the default interface for that network, and loss reports no
 * interface.
 */
package app.account;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.InterfaceUpdateListener;

public final class TunNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final TunService service;
    public final InterfaceUpdateListener listener;

    public TunNetworkCallback(TunService service, InterfaceUpdateListener listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onAvailable(Network network) {
        service.updateDefaultInterface(listener, network);
    }

    @Override
    public void onLost(Network network) {
        // Ignores which network was lost and clears the interface with an empty name and index -1.
        listener.updateDefaultInterface("", -1, false, false);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        service.updateDefaultInterface(listener, network);
    }
}
