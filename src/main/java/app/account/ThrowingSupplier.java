/*
 * A unit of background work with an untyped result. Callers cast the result and handle three
 * checked exceptions.
 */
package app.account;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * 可能抛出异常的结果供给者。
 */
public interface ThrowingSupplier {
    Object run() throws ApiException, JSONException, UnsupportedEncodingException;
}
