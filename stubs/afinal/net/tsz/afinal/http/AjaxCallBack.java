/*
 * Small replacement of afinal's AjaxCallBack: what FinalHttp.post reports, on the main thread.
 * Callers override both methods and call super first, so the bases do nothing.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    /** t is the response body text. */
    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status, or 0 when no response came; strMsg says what went wrong. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
