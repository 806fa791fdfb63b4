// Stand-in for the okhttp-plus library, which no registry serves: reads a response body as JSON
// into the type that the anonymous subclass names, e.g. new OkJsonParser<DouYinBean>() {}.
package com.socks.okhttp.plus.parser;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class OkJsonParser<T> {

    public T parseResponse(Response response) throws IOException {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return new Gson().fromJson(response.body().string(), type);
    }
}
