/*
 * Stand-in for OkGo 2.x's GET request (see com.lzy.okgo.OkGo): params go in the query.
 */
package com.lzy.okgo.request;

import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request buildRequest() {
        return new Request.Builder().url(urlWithParams().build()).headers(headers.build()).tag(tag).get().build();
    }
}
