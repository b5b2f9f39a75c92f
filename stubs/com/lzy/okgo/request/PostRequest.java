/*
 * Stand-in for OkGo 2.x's POST request (see com.lzy.okgo.OkGo): params go in a form body, or in
 * the query when upJson gives the body.
 */
package com.lzy.okgo.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest extends BaseRequest<PostRequest> {
    private String json;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    @Override
    protected Request buildRequest() {
        Request.Builder builder = new Request.Builder().headers(headers.build()).tag(tag);
        if (json != null) {
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
            return builder.url(urlWithParams().build()).post(body).build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return builder.url(url).post(form.build()).build();
    }
}
