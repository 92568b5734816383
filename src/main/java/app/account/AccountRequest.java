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
    public final String token;

    /**
     * The two constructors differ only in argument order: (String, long) selects mode 0, (long,
     * String) selects mode 1.
     */
    public AccountRequest(AccountActivity activity, String token, long id) {
        this.mode = 0;
        this.activity = activity;
        this.token = token;
        this.id = id;
    }

    public AccountRequest(AccountActivity activity, long id, String result) {
        this.mode = 1;
        this.activity = activity;
        this.id = id;
        this.token = result;
    }

    @Override
    public final Object run() throws JSONException, ApiException, UnsupportedEncodingException {
        Object result;
        switch (this.mode) {
            case 0:
                result = this.activity.auth.checkoutOrder(this.id, this.token, null, true);
                break;
            default:
                // Mode 1 only submits and always yields null.
                this.activity.orderApi.replyTicket(this.id, this.token, true);
                result = null;
                break;
        }
        return result;
    }
}
