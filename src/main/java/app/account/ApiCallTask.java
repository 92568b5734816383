/*
 * Wraps one panel request as a ThrowingSupplier so that a caller such as runRequest can run it
 * later. Kind 0 returns the guest config, kind 1 returns the subscription info, and every other
 * kind, such as 2, GETs the payment-method endpoint and returns its parsed data array. JSON and
 * API errors propagate to the caller.
 */
package app.account;

import app.panel.PanelClient;

import org.json.JSONException;

public final class ApiCallTask implements ThrowingSupplier {
    public final int kind;
    public final PanelClient client;

    @Override // app.account.ThrowingSupplier
    public final Object run() throws JSONException, ApiException {
        switch (this.kind) {
            case 0:
                return this.client.guestConfig();
            case 1:
                return this.client.subscriptionInfo();
            default:
                return PanelClient.parseDataArray(this.client.authorizedGet("/user/order/getPaymentMethod"));
        }
    }

    public ApiCallTask(PanelClient panelClient, int kind) {
        this.kind = kind;
        this.client = panelClient;
    }
}
