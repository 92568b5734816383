package app.account;

import io.mi1980.poc.AccountActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * 在后台执行的账户请求。
 */
public final class AccountRequest implements ThrowingSupplier {
    public final int mode;
    public final AccountActivity activity;
    public final long id;
    public final String text;

    /**
     * The two constructors differ only in argument order: (String, long) selects mode 0, (long,
     * String) selects mode 1. Mode 0 pays an order (text is the trade number, id the payment
     * method); mode 1 replies to a ticket (id is the ticket, text the reply).
     */
    public AccountRequest(AccountActivity activity, String tradeNo, long methodId) {
        this.mode = 0;
        this.activity = activity;
        this.text = tradeNo;
        this.id = methodId;
    }

    public AccountRequest(AccountActivity activity, long ticketId, String message) {
        this.mode = 1;
        this.activity = activity;
        this.id = ticketId;
        this.text = message;
    }

    @Override
    public final Object run() throws JSONException, ApiException, UnsupportedEncodingException {
        Object result;
        switch (this.mode) {
            case 0:
                result = this.activity.auth.checkoutOrder(this.id, this.text, null, true);
                break;
            default:
                // Mode 1 only submits and always yields null.
                this.activity.orderApi.replyTicket(this.id, this.text, true);
                result = null;
                break;
        }
        return result;
    }
}
