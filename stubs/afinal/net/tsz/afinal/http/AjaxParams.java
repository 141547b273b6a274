/*
 * Small replacement of afinal's AjaxParams: the form fields of a FinalHttp POST.
 */
package net.tsz.afinal.http;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;

public class AjaxParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /** The fields as an application/x-www-form-urlencoded body. */
    public FormBody toFormBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
