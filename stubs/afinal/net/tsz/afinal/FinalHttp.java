/*
 * Small replacement of afinal's FinalHttp on OkHttp 3: post() sends the params as a form and hands
 * the response body text to onSuccess, or the error to onFailure, on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalHttp {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    @SuppressWarnings("unchecked")
    public <T> void post(String url, AjaxParams params, final AjaxCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(params.toFormBody()).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> callBack.onFailure(e, 0, String.valueOf(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String message = response.message();
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (response.isSuccessful()) {
                    main.post(() -> callBack.onSuccess((T) body));
                } else {
                    final String strMsg = "HTTP " + code + " " + message;
                    main.post(() -> callBack.onFailure(new IOException(strMsg), code, strMsg));
                }
            }
        });
    }
}
