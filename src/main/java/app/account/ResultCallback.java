package app.account;

import org.json.JSONException;

/**
 * 后台请求完成后在界面线程上接收结果。
 */
public interface ResultCallback {
    /**
     * Receives what the request's ThrowingSupplier returned; the implementer casts it per kind.
     */
    void onResult(Object result) throws JSONException;
}
