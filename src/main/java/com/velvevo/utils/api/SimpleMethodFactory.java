/*
 * Builds a request URL by appending the method name to a fixed, non-empty prefix and, when a
 * parameter map is given, a query string of key=value pairs. Values are URL-encoded with the
 * platform default charset but keys are not, a null value yields "key=", and the returned
 * MethodRequest gets null as its second argument.
 */
package com.velvevo.utils.api;

import java.net.URLEncoder;
import java.util.Map;

public class SimpleMethodFactory implements APIWrapper.IMethodFactory {
    private String mPrefix;

    public SimpleMethodFactory(String api_url_prefix) {
        if (api_url_prefix == null || api_url_prefix.length() == 0)
            throw new IllegalArgumentException("Invalid prefix");
        mPrefix = api_url_prefix;
    }

    @Override
    public APIWrapper.MethodRequest getRequestUrl(String method,
                                       Map<String, String> params, int http_method) {
        StringBuffer url = new StringBuffer(mPrefix).append(method);

        if (params != null) {
            url.append('?');
            for (String key : params.keySet()) {
                String value = params.get(key);
                url.append(key).append('=');
                if (value != null)
                    url.append(URLEncoder.encode(value));
                url.append('&');
            }
            // Every pair ends with '&', so this drops the last one. With an empty map it drops the
            // '?' itself, leaving just prefix plus method. For example, {a:"x y"} gives "?a=x+y".
            url.deleteCharAt(url.length() - 1);
        }

        return new APIWrapper.MethodRequest(url.toString(), null);
    }
}
