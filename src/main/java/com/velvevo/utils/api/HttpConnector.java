/*
 * Runs GET requests through one pooled HttpClient and reads each 200 reply as UTF-8 text, into a
 * file or as a bitmap. Each public loader opens through open, which turns any other status into an
 * IOException, and closes the response in a finally block. Close errors are swallowed so they
 * never replace the result or an exception already thrown.
 */
package com.velvevo.utils.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads text, files and bitmaps over HTTP with one pooled client that several threads share.
 */
public class HttpConnector implements APIWrapper.IConnector {

    private static final int CONNECT_TIMEOUT = 15000;
    /** Longer than the 25 s a long-poll request is held by the server. */
    private static final int READ_TIMEOUT = 40000;

    private final CloseableHttpClient mClient;

    public HttpConnector() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(READ_TIMEOUT).build();
        // The pool allows 10 connections to one host and 20 in all, so several threads can call at
        // once before any has to wait for a free connection.
        mClient = HttpClients.custom().setDefaultRequestConfig(config).setMaxConnPerRoute(10)
                .setMaxConnTotal(20).build();
    }

    public HttpClient getClient() {
        return mClient;
    }

    /** Method requests are GET requests. */
    @Override
    public String execute(APIWrapper.MethodRequest request) throws IOException {
        // The body field is ignored; only the URL is requested.
        return loadTextByUrl(request.mUrl);
    }

    public String loadTextByUrl(String url) throws IOException {
        CloseableHttpResponse response = open(new HttpGet(url));
        try {
            // The whole entity is read before the finally block closes the response.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

    public void loadStreamToFile(String url, File file) throws IOException {
        CloseableHttpResponse response = open(new HttpGet(url));
        OutputStream out = null;
        try {
            // The file is opened only after a 200 reply, so a failed request leaves an existing
            // file untouched.
            out = new FileOutputStream(file);
            response.getEntity().writeTo(out);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

    /** Returns null when the body is not an image. */
    public Bitmap loadBitmap(String url) throws IOException {
        CloseableHttpResponse response = open(new HttpGet(url));
        try {
            HttpEntity entity = response.getEntity();
            // The stream is decoded before the finally block closes the response; decodeStream
            // gives null for data it cannot decode.
            return BitmapFactory.decodeStream(entity.getContent());
        } finally {
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

    /** Any status other than 200 fails as an IOException. */
    private CloseableHttpResponse open(HttpUriRequest request) throws IOException {
        CloseableHttpResponse response = mClient.execute(request);
        int code = response.getStatusLine().getStatusCode();
        if (code != HttpStatus.SC_OK) {
            // Closed here because callers only get a response to close on success.
            response.close();
            throw new IOException("HTTP " + code + " for " + request.getURI());
        }
        return response;
    }
}
